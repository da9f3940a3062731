/*
 * Draws the published guidance snapshot in the world and on the HUD. In the world, camera-relative
 * line segments split each pair of route points into a vertical and a horizontal leg, with an
 * arrowhead on each step and an eight-segment ring at the goal. The HUD shows one line of route
 * status text. Both do nothing while laeuftExport reports an export, and each reads the snapshot
 * reference once per call.
 */
package braridor.bbs_mod.film.markers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import braridor.bbs_mod.film.VideoExportSession;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

final class TimerGroundRender
{
    private TimerGroundRender()
    {}

    /**
     * The lambda captures the local snapshot, so the geometry comes from one point list even if
     * guidance publishes a new one meanwhile.
     */
    static void submit(LevelRenderContext context)
    {
        TimerGroundGuidance.Snapshot snapshot = TimerGroundGuidance.snapshot();

        if (VideoExportSession.laeuftExport() || snapshot.points().isEmpty())
        {
            return;
        }

        // Every vertex is emitted relative to this camera position.
        Vec3 camera = context.levelState().cameraRenderState.pos;

        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), RenderTypes.lines(), (pose, buffer) ->
        {
            for (int i = 1; i < snapshot.points().size(); i++)
            {
                Vec3 previous = snapshot.points().get(i - 1);
                Vec3 next = snapshot.points().get(i);
                Vec3 corner = corner(previous, next);

                segment(buffer, pose, camera, previous, corner, snapshot.color());
                segment(buffer, pose, camera, corner, next, snapshot.color());

                /* Arrowhead on the horizontal part of the step, pointing along the route */
                Vec3 lower = previous.y < next.y ? corner : previous;
                Vec3 higher = previous.y < next.y ? next : corner;
                Vec3 direction = higher.subtract(lower);
                double length = direction.horizontalDistance();

                if (length > 0.01D)
                {
                    // The two wing lines start 70% along the leg and go back 0.22 blocks and
                    // sideways 0.65 × 0.22 ≈ 0.14 blocks, one to each side.
                    Vec3 back = new Vec3(direction.x / length, 0.0D, direction.z / length).scale(-0.22D);
                    Vec3 side = new Vec3(-back.z, 0.0D, back.x).scale(0.65D);
                    Vec3 base = lower.lerp(higher, 0.7D);

                    segment(buffer, pose, camera, base, base.add(back).add(side), snapshot.color());
                    segment(buffer, pose, camera, base, base.add(back).subtract(side), snapshot.color());
                }
            }

            // Points were checked to be non-empty above, so the last point exists.
            Vec3 end = snapshot.points().get(snapshot.points().size() - 1);

            /* Eight-segment ring around the goal */
            for (int i = 0; i < 8; i++)
            {
                double first = i * Math.PI / 4.0D;
                double second = (i + 1) * Math.PI / 4.0D;

                segment(buffer, pose, camera, end.add(Math.cos(first) * 0.35D, 0.0D, Math.sin(first) * 0.35D), end.add(Math.cos(second) * 0.35D, 0.0D, Math.sin(second) * 0.35D), snapshot.color());
            }
        });
    }

    /**
     * A climb goes straight up at from's x and z and then across; a drop or level step goes across
     * at from's height and then straight down.
     */
    private static Vec3 corner(Vec3 from, Vec3 to)
    {
        return from.y < to.y ? new Vec3(from.x, to.y, from.z) : new Vec3(to.x, from.y, to.z);
    }

    private static void segment(VertexConsumer buffer, PoseStack.Pose pose, Vec3 camera, Vec3 from, Vec3 to, int color)
    {
        // Skips near-zero legs, such as the vertical leg between points at equal height, which
        // have no direction to normalize.
        if (from.distanceToSqr(to) < 1.0E-6D)
        {
            return;
        }

        Vec3 normal = to.subtract(from).normalize();

        buffer.addVertex(pose, (float) (from.x - camera.x), (float) (from.y - camera.y), (float) (from.z - camera.z)).setColor(color).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z).setLineWidth(2.0F);
        buffer.addVertex(pose, (float) (to.x - camera.x), (float) (to.y - camera.y), (float) (to.z - camera.z)).setColor(color).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z).setLineWidth(2.0F);
    }

    /**
     * Hidden while there is no active film or any screen is open; errors draw in red, otherwise
     * the text uses the cue's color, at 5, 40.
     */
    static void hud(GuiGraphicsExtractor context, DeltaTracker delta)
    {
        TimerGroundGuidance.Snapshot snapshot = TimerGroundGuidance.snapshot();
        Minecraft minecraft = Minecraft.getInstance();

        if (VideoExportSession.laeuftExport() || snapshot.film() == null || minecraft.gui.screen() != null) return;

        String text = snapshot.error().isEmpty()
            ? "Route: " + snapshot.label() + (snapshot.points().isEmpty() ? " (planning...)" : "")
            : "Route: " + snapshot.error();

        context.text(minecraft.font, text, 5, 40, snapshot.error().isEmpty() ? snapshot.color() : 0xFFFF5555, true);
    }
}
