package braridor.bbs_mod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/**
 * Draws what model blocks and actors share: the round shadow under a form.
 */
public class ModelBlockEntityRenderer
{
    private static final Identifier SHADOW = Identifier.withDefaultNamespace("textures/misc/shadow.png");

    /**
     * Submits the round shadow of the given radius, centred at (x + tx, y + ty, z + tz), onto the
     * free top faces of the blocks up to one block below the centre (the stack stands at that
     * centre). It fades with the depth of the face below the centre; opacity 1 is full strength.
     */
    public static void renderShadow(SubmitNodeCollector provider, PoseStack matrices, float tickDelta, double x, double y, double z, float tx, float ty, float tz, float radius, float opacity)
    {
        Level level = Minecraft.getInstance().level;

        if (level == null || radius <= 0F || opacity <= 0F)
        {
            return;
        }

        double cx = x + tx;
        double cy = y + ty;
        double cz = z + tz;
        List<float[]> faces = new ArrayList<>();

        for (int bx = (int) Math.floor(cx - radius); bx <= (int) Math.floor(cx + radius); bx++)
        {
            for (int bz = (int) Math.floor(cz - radius); bz <= (int) Math.floor(cz + radius); bz++)
            {
                for (int by = (int) Math.floor(cy - 1); by <= (int) Math.floor(cy); by++)
                {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    float alpha = opacity * (float) (1D - (cy - (by + 1)));

                    if (by + 1 <= cy + 1.0E-3D && alpha > 0F && !level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir())
                    {
                        faces.add(new float[] {(float) (bx - cx), (float) (by + 1 - cy) + 0.015625F, (float) (bz - cz), Math.min(1F, alpha)});
                    }
                }
            }
        }

        if (faces.isEmpty())
        {
            return;
        }

        provider.submitCustomGeometry(matrices, RenderTypes.entityShadow(SHADOW), (pose, consumer) ->
        {
            for (float[] face : faces)
            {
                float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

                for (float[] corner : corners)
                {
                    float px = face[0] + corner[0];
                    float pz = face[2] + corner[1];

                    consumer.addVertex(pose, px, face[1], pz)
                        .setColor(1F, 1F, 1F, face[3])
                        .setUv(px / (2F * radius) + 0.5F, pz / (2F * radius) + 0.5F)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(0xF000F0)
                        .setNormal(pose, 0F, 1F, 0F);
                }
            }
        });
    }
}
