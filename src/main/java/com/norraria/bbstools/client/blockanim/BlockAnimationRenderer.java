/*
 * Each frame, renders the blocks that BlockAnimation reports as animating: the manual-trigger list
 * plus the film clips. Every block's model is drawn at its interpolated position by way of the BBS
 * Blockmodell helper. register must be called once to hook the per-frame COLLECT_SUBMITS event.
 */
package com.norraria.bbstools.client.blockanim;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import braridor.bbs_mod.graphics.Blockmodell;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the animated blocks by submitting them as block models through the BBS
 * {@link Blockmodell}.
 */
public final class BlockAnimationRenderer
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/blockanim/render");

    private BlockAnimationRenderer() {}

    /** Register the camera-relative render callback. */
    public static void register()
    {
        LevelRenderEvents.COLLECT_SUBMITS.register(BlockAnimationRenderer::onRender);
        LOG.info("Block-animation renderer registered");
    }

    private static void onRender(LevelRenderContext ctx)
    {
        // Rebuilt on every call, so film-driven blocks follow the current cursor and partial tick
        // each frame.
        List<BlockAnimation.AnimatedBlock> blocks = BlockAnimation.getActiveBlocks();

        if (blocks.isEmpty())
        {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null)
        {
            return;
        }

        Vec3 camPos = ctx.levelState().cameraRenderState.pos;
        PoseStack matrices = ctx.poseStack();
        SubmitNodeCollector consumers = ctx.submitNodeCollector();

        for (BlockAnimation.AnimatedBlock ab : blocks)
        {
            Vec3 p = ab.currentPos();

            matrices.pushPose();
            // The pose stack is camera-relative, so world positions are shifted by the camera
            // position before submitting.
            matrices.translate(p.x - camPos.x, p.y - camPos.y, p.z - camPos.z);

            try
            {
                // 0xF000F0 is the packed full-brightness light value, so the moving blocks render
                // fully lit whatever their real position.
                Blockmodell.einreichen(ab.state, matrices, consumers, 0xF000F0, OverlayTexture.NO_OVERLAY);
            }
            catch (Throwable t)
            {
                // Catching here logs one bad block state without aborting the remaining blocks in
                // this frame.
                LOG.error("Block animation submit failed for {}", ab.state, t);
            }
            finally
            {
                // Popping in finally keeps push and pop balanced even when a submit throws.
                matrices.popPose();
            }
        }
    }
}
