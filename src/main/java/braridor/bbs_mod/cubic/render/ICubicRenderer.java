package braridor.bbs_mod.cubic.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelGroup;

/**
 * What {@link CubicRenderer#processRenderModel} does at each group of a cubic model.
 */
public interface ICubicRenderer
{
    /** Puts the group's own transform on the stack. */
    void applyGroupTransformations(PoseStack stack, ModelGroup group);

    /** Draws the group's cubes and meshes; whether anything was drawn. */
    boolean renderGroup(BufferBuilder builder, PoseStack stack, ModelGroup group, Model model);
}
