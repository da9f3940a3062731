// Stand-in for the game's renderer of models that are not baked quads (host; not rebuilt).
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

public interface SpecialModelRenderer<T>
{
    void submit(T argument, PoseStack pose, SubmitNodeCollector collector, int light, int overlay, boolean glint, int outlineColor);
}
