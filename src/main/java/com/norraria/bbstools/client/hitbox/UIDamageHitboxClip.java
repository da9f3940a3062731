/*
 * Draws damage hitboxes as wireframe outlines in the world and provides the film-editor clip UI
 * for a DamageHitboxClip. registerWireframe hooks a level-render callback. On each collect pass,
 * that callback reads the boxes FilmHitboxBridge kept from the last frame and submits one line
 * outline per box. The constructor only hands the clip and the editor delegate to UIClip.
 */
package com.norraria.bbstools.client.hitbox;

import com.norraria.bbstools.hitbox.DamageHitboxClip;
import com.norraria.bbstools.hitbox.FilmHitboxBridge;
import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.film.VideoExportSession;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.film.clips.UIClip;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

public class UIDamageHitboxClip extends UIClip<DamageHitboxClip>
{
    public static void registerWireframe()
    {
        LevelRenderEvents.COLLECT_SUBMITS.register((LevelRenderEvents.CollectSubmits) ctx ->
        {
            if (!FilmHitboxBridge.showWireframe || VideoExportSession.laeuftExport()) return;

            PoseStack stack = new PoseStack();
            Vec3 cam = ctx.levelState().cameraRenderState.pos;
            // Outlines are submitted in world coordinates, so translating by the negative camera
            // position makes them camera-relative.
            stack.translate(-cam.x, -cam.y, -cam.z);

            for (double[] box : FilmHitboxBridge.lastFrameBoxes)
            {
                // Each box is {centerX, baseY, centerZ, halfX, halfHeight, halfZ}. For example,
                // {0, 64, 0, 0.3, 0.9, 0.3} gives corners (-0.3, 64, -0.3) and (0.3, 65.8, 0.3),
                // so the box rises from its base rather than centring on it.
                AABB aabb = new AABB(
                    box[0] - box[3], box[1],           box[2] - box[5],
                    box[0] + box[3], box[1] + box[4] * 2, box[2] + box[5]);

                ctx.submitNodeCollector().submitShapeOutline(stack, Shapes.create(aabb), RenderTypes.LINES, 0xFFFFAA00, 1.5F, false);
            }
        });
    }

    public UIDamageHitboxClip(DamageHitboxClip clip, IUIClipsDelegate editor)
    {
        super(clip, editor);
    }
}
