// Stand-in for the game's collector of draw submissions (host; not rebuilt).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface SubmitNodeCollector extends OrderedSubmitNodeCollector
{
    /** The collector for submissions drawn in the given order slot (0 is the default one). */
    OrderedSubmitNodeCollector order(int order);

    @FunctionalInterface
    interface CustomGeometryRenderer
    {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
