/*
 * Draws line overlays for the block-destruction clips marked visible. setVisible and clearAll
 * change that set under the class lock. On each level render pass, submit turns every visible clip
 * into colored segments inside that same lock, then submits them as line geometry offset by the
 * camera position. Nothing is drawn when the set is empty, no menu is on screen, or
 * VideoExportSession.laeuftExport() returns true.
 */
package com.norraria.bbstools.client.fracture;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.norraria.bbstools.fracture.PhysicsBlockDestructionActionClip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import braridor.bbs_mod.film.VideoExportSession;
import braridor.bbs_mod.ui.framework.UIScreen;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

/**
 * The in-world overlay of the block-destruction clips being edited: white box = region, yellow
 * cross = impact point, orange arrow = direction, cyan line = upward force. Drawn only while the
 * editor is open and never into an exported video.
 */
public final class BlockDestructionWireframe
{
    /**
     * Colors are ARGB ints with full alpha, e.g. 0xFFFFFF00 is opaque yellow.
     */
    public static final int REGION = 0xFFFFFFFF;
    public static final int IMPACT = 0xFFFFFF00;
    public static final int DIRECTION = 0xFFFF8800;
    public static final int UPWARD = 0xFF00FFFF;

    /**
     * Identity-based, so two clips that compare equal still count separately and remove takes away
     * exactly the instance passed.
     */
    private static final Set<PhysicsBlockDestructionActionClip> VISIBLE = Collections.newSetFromMap(new IdentityHashMap<>());

    private BlockDestructionWireframe()
    {}

    /** Call once: hooks the overlay into the level's draw submissions. */
    public static void register()
    {
        // Each registration adds another call of submit per render pass.
        LevelRenderEvents.COLLECT_SUBMITS.register(BlockDestructionWireframe::submit);
    }

    public static synchronized void setVisible(PhysicsBlockDestructionActionClip clip, boolean visible)
    {
        if (visible)
        {
            VISIBLE.add(clip);
        }
        else
        {
            VISIBLE.remove(clip);
        }
    }

    public static synchronized void clearAll()
    {
        VISIBLE.clear();
    }

    private static void submit(LevelRenderContext context)
    {
        List<Segment> segments = new ArrayList<>();

        // Segments are built under the lock into a local list before the draw callback runs, so
        // that callback reads only this list and never the shared set, which other threads may
        // change meanwhile.
        synchronized (BlockDestructionWireframe.class)
        {
            if (VISIBLE.isEmpty() || UIScreen.getCurrentMenu() == null || VideoExportSession.laeuftExport())
            {
                return;
            }

            for (PhysicsBlockDestructionActionClip clip : VISIBLE)
            {
                segments(clip, segments);
            }
        }

        // Each endpoint is shifted by this camera position in line() before being cast to float.
        Vec3 camera = context.levelState().cameraRenderState.pos;

        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), RenderTypes.lines(), (pose, buffer) ->
        {
            for (Segment segment : segments)
            {
                line(buffer, pose, camera, segment.from(), segment.to(), segment.color());
            }
        });
    }

    /** The clip's lines. */
    static void segments(PhysicsBlockDestructionActionClip clip, List<Segment> out)
    {
        // min and max order the corners, so a clip whose min and max values are swapped still
        // draws; the +1 makes the box cover the far block too, e.g. min 2 and max 4 give 2 to 5,
        // three blocks wide.
        double x0 = Math.min(clip.minX.get(), clip.maxX.get());
        double y0 = Math.min(clip.minY.get(), clip.maxY.get());
        double z0 = Math.min(clip.minZ.get(), clip.maxZ.get());
        double x1 = Math.max(clip.minX.get(), clip.maxX.get()) + 1;
        double y1 = Math.max(clip.minY.get(), clip.maxY.get()) + 1;
        double z1 = Math.max(clip.minZ.get(), clip.maxZ.get()) + 1;

        /* Region: the twelve edges of the inclusive block box */
        for (int i = 0; i < 4; i++)
        {
            // The two bits of i pick the low or high side on the two other axes; four combinations
            // times three axes give the twelve edges, e.g. i = 3 gives the x edge at y1, z1.
            boolean first = (i & 1) != 0;
            boolean second = (i & 2) != 0;

            add(out, new Vec3(x0, first ? y1 : y0, second ? z1 : z0), new Vec3(x1, first ? y1 : y0, second ? z1 : z0), REGION);
            add(out, new Vec3(first ? x1 : x0, y0, second ? z1 : z0), new Vec3(first ? x1 : x0, y1, second ? z1 : z0), REGION);
            add(out, new Vec3(first ? x1 : x0, second ? y1 : y0, z0), new Vec3(first ? x1 : x0, second ? y1 : y0, z1), REGION);
        }

        // Impact coordinates name a block; adding 0.5 puts the point at that block's center.
        Vec3 impact = new Vec3(clip.impactX.get() + 0.5D, clip.impactY.get() + 0.5D, clip.impactZ.get() + 0.5D);

        /* Impact: a cross through the impact block */
        add(out, impact.add(-0.5D, 0D, 0D), impact.add(0.5D, 0D, 0D), IMPACT);
        add(out, impact.add(0D, -0.5D, 0D), impact.add(0D, 0.5D, 0D), IMPACT);
        add(out, impact.add(0D, 0D, -0.5D), impact.add(0D, 0D, 0.5D), IMPACT);

        /* Direction: an arrow from the impact, one block plus the force long */
        Vec3 direction = new Vec3(clip.directionX.get(), clip.directionY.get(), clip.directionZ.get());

        // Directions shorter than 0.001 are skipped, so no arrow is drawn from an almost-zero
        // vector.
        if (direction.lengthSqr() > 1.0E-6D)
        {
            Vec3 unit = direction.normalize();
            // The tip lies 1 plus the force blocks from the impact, e.g. a force of 2 makes a
            // three-block arrow.
            Vec3 tip = impact.add(unit.scale(1D + clip.directionForce.get()));
            // The side vector is horizontal and at right angles to the direction; for a nearly
            // vertical direction (|y| above 0.9) that vector would shrink toward zero, so the x
            // axis is used instead.
            Vec3 side = Math.abs(unit.y) > 0.9D ? new Vec3(1D, 0D, 0D) : new Vec3(-unit.z, 0D, unit.x).normalize();
            // Each barb goes 0.3 back along the direction and 0.2 to one side of the tip.
            Vec3 back = unit.scale(-0.3D);

            add(out, impact, tip, DIRECTION);
            add(out, tip, tip.add(back).add(side.scale(0.2D)), DIRECTION);
            add(out, tip, tip.add(back).subtract(side.scale(0.2D)), DIRECTION);
        }

        /* Upward force: a vertical line as long as the force (down when negative) */
        if (clip.upwardForce.get() != 0F)
        {
            // A negative force makes the line point down from the impact.
            add(out, impact, impact.add(0D, clip.upwardForce.get(), 0D), UPWARD);
        }
    }

    private static void add(List<Segment> out, Vec3 from, Vec3 to, int color)
    {
        out.add(new Segment(from, to, color));
    }

    record Segment(Vec3 from, Vec3 to, int color)
    {}

    private static void line(VertexConsumer buffer, PoseStack.Pose pose, Vec3 camera, Vec3 from, Vec3 to, int color)
    {
        Vec3 normal = to.subtract(from).normalize();

        // Both vertices carry the segment's direction as their normal and a line width of 2.
        buffer.addVertex(pose, (float) (from.x - camera.x), (float) (from.y - camera.y), (float) (from.z - camera.z)).setColor(color).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z).setLineWidth(2.0F);
        buffer.addVertex(pose, (float) (to.x - camera.x), (float) (to.y - camera.y), (float) (to.z - camera.z)).setColor(color).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z).setLineWidth(2.0F);
    }
}
