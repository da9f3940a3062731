/*
 * Draws a small wireframe camera marker for each active camera clip into the level render, once
 * per COLLECT_SUBMITS event. onRender reads a snapshot of ActiveCameraClipRegistry and skips the
 * work when the K toggle hides meshes or the camera state is missing. drawFrustum moves and
 * rotates the shared PoseStack to each clip's pose. buildMesh then emits the line geometry through
 * addLine and addBoxLines. Each line's width comes from linienbreite, which scales a base width by
 * the video width relative to the film preview viewport.
 */
package com.norraria.bbstools.client.campreview;

import com.norraria.bbstools.client.util.CameraFrustumVisibility;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.film.FilmControllerContext;
import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.ui.film.UIFilmPanel;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3D wireframe camera frustum.
 *
 * <p>Renders a wireframe pyramid at the pose of each active camera clip, using
 * {@link LevelRenderEvents#COLLECT_SUBMITS} + {@link SubmitNodeCollector#submitCustomGeometry}
 * + {@link RenderTypes#LINES}.
 */
public final class CameraFrustumMeshRenderer {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/cam-preview/frustum-mesh");
    /**
     * Base width handed to every line vertex; linienbreite multiplies it by a factor between 1 and
     * 4.
     */
    private static final float LINE_WIDTH = 2f;

    /** Line width: {@link #LINE_WIDTH} scaled by the ratio of the video width to the film
     *  preview's viewport width in pixels, clamped to 1x..4x. Falls back to {@link #LINE_WIDTH}. */
    private static float linienbreite() {
        // Example: a viewport 400 wide at GUI scale 2 gives feld 800. A video width of 1920 gives
        // a ratio of 2.4 and a width of 4.8. At 3840 the ratio is 4.8, which is clamped to 4,
        // giving 8. Any exception while looking up the panel, viewport or window returns the base
        // width.
        try {
            UIFilmPanel fp = BBSModClient.getDashboard().getPanel(UIFilmPanel.class);
            int feld = fp.preview.getViewport().w
                    * Minecraft.getInstance().getWindow().getGuiScale();
            int puffer = BBSRendering.getVideoWidth();
            // Guards the division: a zero or negative viewport or video width has no meaningful
            // ratio.
            if (feld <= 0 || puffer <= 0) return LINE_WIDTH;
            return LINE_WIDTH * Math.min(4f, Math.max(1f, (float) puffer / feld));
        } catch (Throwable t) {
            return LINE_WIDTH;
        }
    }

    private CameraFrustumMeshRenderer() {}

    /**
     * Call once: each call adds another listener, and each listener draws every mesh again.
     */
    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(CameraFrustumMeshRenderer::onRender);
        LOG.info("Camera frustum mesh renderer registered (Phase 14)");
    }

    private static void onRender(LevelRenderContext ctx) {
        // Checked first so that hidden meshes cost no registry snapshot or pose work.
        if (!CameraFrustumVisibility.visible) return; // K toggle: meshes hidden
        List<ActiveCameraClipRegistry.Active> active = ActiveCameraClipRegistry.snapshot();
        if (active.isEmpty()) return;

        // Camera position from the level's camera render state.
        CameraRenderState cameraState = ctx.levelState().cameraRenderState;
        // Without a camera position the relative translation in drawFrustum cannot be computed, so
        // nothing is drawn this frame.
        if (cameraState == null || cameraState.pos == null) return;
        Vec3 camPos = cameraState.pos;

        PoseStack stack = ctx.poseStack();
        SubmitNodeCollector collector = ctx.submitNodeCollector();
        // Only when Messpunkt.istAn() is true, this records a Messpunkt.zaehle entry keyed by
        // pass, for example "frustum.ein.sammel+fs". Its detail string holds the collector
        // identity, the current pose translation, the camera position and Messpunkt.rufer(3).
        if (Messpunkt.istAn()) {
            Matrix4f pose = stack.last().pose();
            String pass = (FilmControllerContext.sammelDurchgang ? "sammel" : "direkt")
                    + (FormSammler.aktiv() != null ? "+fs" : "");
            Messpunkt.zaehle("frustum.ein." + pass,
                    "col=" + System.identityHashCode(collector)
                            + " pose=" + pose.m30() + "/" + pose.m31() + "/" + pose.m32()
                            + " kam=" + camPos.x + "/" + camPos.y + "/" + camPos.z
                            + " von=" + Messpunkt.rufer(3));
        }

        // Clips without a valid pose are skipped. A failure on one clip is logged at debug level
        // and the loop goes on to the next, so one bad clip does not hide the rest.
        for (ActiveCameraClipRegistry.Active a : active) {
            if (!a.poseValid) continue;
            try {
                drawFrustum(collector, stack, a, camPos.x, camPos.y, camPos.z);
            } catch (Throwable t) {
                LOG.debug("frustum mesh draw failed: {}", t.toString());
            }
        }
    }

    private static void drawFrustum(SubmitNodeCollector collector, PoseStack stack,
                                    ActiveCameraClipRegistry.Active a,
                                    double camX, double camY, double camZ) {
        // Translate relative to the camera, then orient by the clip's yaw and pitch.
        stack.pushPose();
        // Subtracting the camera position puts the marker at the clip's world position in the
        // camera-relative space used for level rendering. pose holds x, y, z, yaw and pitch in
        // that order.
        stack.translate(a.pose[0] - camX, a.pose[1] - camY, a.pose[2] - camZ);
        // The yaw turn is applied before the pitch tilt, so the pitch tilts about the
        // already-turned X axis. Swapping the two calls would tilt about the world X axis instead.
        stack.mulPose(Axis.YP.rotationDegrees(-(float) a.pose[3])); // yaw
        stack.mulPose(Axis.XP.rotationDegrees((float) a.pose[4]));  // pitch

        // The callback receives the pose that buildMesh transforms every vertex with.
        collector.submitCustomGeometry(stack, RenderTypes.LINES, (pose, consumer) ->
                buildMesh(consumer, pose));

        // Restores the stack so the next clip's translation starts from the unmodified pose and
        // does not add to this one.
        stack.popPose();
    }

    private static void buildMesh(VertexConsumer bb, PoseStack.Pose m) {
        // Small box at the camera position.
        float bs = 0.15f;
        // Cube from -0.15 to 0.15 on each axis, centred on the clip position.
        addBoxLines(bb, m, -bs, -bs, -bs, bs, bs, bs, 0.30f, 0.70f, 1.00f);

        // Frustum pyramid stretching -Z direction.
        float fd = 0.7f;
        float fw = 0.5f;
        float fh = 0.28f;
        // Apex at the origin. The far corners sit at ±0.5 wide and ±0.28 high at z = -0.7, so the
        // far rectangle is 1.0 by 0.56.
        addLine(bb, m, 0, 0, 0,  fw,  fh, -fd, 0.95f, 0.95f, 0.2f);
        addLine(bb, m, 0, 0, 0, -fw,  fh, -fd, 0.95f, 0.95f, 0.2f);
        addLine(bb, m, 0, 0, 0,  fw, -fh, -fd, 0.95f, 0.95f, 0.2f);
        addLine(bb, m, 0, 0, 0, -fw, -fh, -fd, 0.95f, 0.95f, 0.2f);

        // Far rectangle at -fd.
        addLine(bb, m,  fw,  fh, -fd, -fw,  fh, -fd, 1.0f, 1.0f, 0.3f);
        addLine(bb, m, -fw,  fh, -fd, -fw, -fh, -fd, 1.0f, 1.0f, 0.3f);
        addLine(bb, m, -fw, -fh, -fd,  fw, -fh, -fd, 1.0f, 1.0f, 0.3f);
        addLine(bb, m,  fw, -fh, -fd,  fw,  fh, -fd, 1.0f, 1.0f, 0.3f);

        // "Up" indicator triangle above the box.
        float ts = 0.18f;
        // Base runs from x = -0.18 to 0.18 along the box's top face (y = 0.15). The apex is at y =
        // 0.33, so the marker shows which way is up after pitch.
        addLine(bb, m, -ts, bs, 0, ts, bs, 0, 0.4f, 1.0f, 0.4f);
        addLine(bb, m, -ts, bs, 0, 0, bs + ts, 0, 0.4f, 1.0f, 0.4f);
        addLine(bb, m,  ts, bs, 0, 0, bs + ts, 0, 0.4f, 1.0f, 0.4f);
    }

    private static void addLine(VertexConsumer bb, PoseStack.Pose m,
                                float x1, float y1, float z1,
                                float x2, float y2, float z2,
                                float r, float g, float bl) {
        // The unit direction is passed as each vertex's normal, which the LINES render type uses
        // for the line's direction.
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length line is dropped, because normalizing it would divide by zero.
        if (len <= 0f) return;
        dx /= len; dy /= len; dz /= len;
        // Both vertices share colour, normal and width. linienbreite is evaluated for each vertex,
        // so the width follows viewport changes.
        bb.addVertex(m, x1, y1, z1).setColor(r, g, bl, 1f).setNormal(m, dx, dy, dz).setLineWidth(linienbreite());
        bb.addVertex(m, x2, y2, z2).setColor(r, g, bl, 1f).setNormal(m, dx, dy, dz).setLineWidth(linienbreite());
    }

    private static void addBoxLines(VertexConsumer bb, PoseStack.Pose m,
                                    float x1, float y1, float z1,
                                    float x2, float y2, float z2,
                                    float r, float g, float bl) {
        // Twelve edges: four along X, then four along Y, then four along Z, covering every
        // combination of the other two coordinates.
        addLine(bb, m, x1, y1, z1, x2, y1, z1, r, g, bl);
        addLine(bb, m, x1, y2, z1, x2, y2, z1, r, g, bl);
        addLine(bb, m, x1, y1, z2, x2, y1, z2, r, g, bl);
        addLine(bb, m, x1, y2, z2, x2, y2, z2, r, g, bl);
        addLine(bb, m, x1, y1, z1, x1, y2, z1, r, g, bl);
        addLine(bb, m, x2, y1, z1, x2, y2, z1, r, g, bl);
        addLine(bb, m, x1, y1, z2, x1, y2, z2, r, g, bl);
        addLine(bb, m, x2, y1, z2, x2, y2, z2, r, g, bl);
        addLine(bb, m, x1, y1, z1, x1, y1, z2, r, g, bl);
        addLine(bb, m, x2, y1, z1, x2, y1, z2, r, g, bl);
        addLine(bb, m, x1, y2, z1, x1, y2, z2, r, g, bl);
        addLine(bb, m, x2, y2, z1, x2, y2, z2, r, g, bl);
    }
}
