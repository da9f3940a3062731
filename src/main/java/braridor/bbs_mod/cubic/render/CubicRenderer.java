package braridor.bbs_mod.cubic.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelGroup;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Walks a cubic model's group tree, parents before children, each group inside its parent's
 * transform.
 */
public class CubicRenderer
{
    public static void processRenderModel(ICubicRenderer renderer, BufferBuilder builder, PoseStack stack, Model model)
    {
        for (ModelGroup group : model.topGroups)
        {
            processGroup(renderer, builder, stack, group, model);
        }
    }

    private static void processGroup(ICubicRenderer renderer, BufferBuilder builder, PoseStack stack, ModelGroup group, Model model)
    {
        stack.pushPose();
        renderer.applyGroupTransformations(stack, group);
        renderer.renderGroup(builder, stack, group, model);

        for (ModelGroup child : group.children)
        {
            processGroup(renderer, builder, stack, child, model);
        }

        stack.popPose();
    }

    /** A bone's or group's frame in model space: its posed matrix and the point it turns about. */
    public record PivotFrame(Matrix4f matrix, Vector3f pivot)
    {}
}
