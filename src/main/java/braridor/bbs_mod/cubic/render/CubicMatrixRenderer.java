package braridor.bbs_mod.cubic.render;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.utils.MathUtils;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws nothing: walks a posed cubic model and keeps each group's matrix, in the row of the
 * group's index.
 */
public class CubicMatrixRenderer implements ICubicRenderer
{
    public final List<Matrix4f> matrices = new ArrayList<>();

    public CubicMatrixRenderer(Model model)
    {
        for (ModelGroup group : model.getAllGroups())
        {
            while (this.matrices.size() <= group.index)
            {
                this.matrices.add(new Matrix4f());
            }
        }
    }

    /**
     * The group's current transform: turned (Z, Y, X degrees) and scaled about its pivot (its rest
     * translation, pixels) and moved by how far the pose moved it from there.
     */
    @Override
    public void applyGroupTransformations(PoseStack stack, ModelGroup group)
    {
        Vector3f translate = group.current.translate;
        Vector3f pivot = group.initial.translate;
        Vector3f rotate = group.current.rotate;
        Vector3f scale = group.current.scale;

        stack.translate(translate.x / 16F, translate.y / 16F, translate.z / 16F);
        stack.mulPose(new Matrix4f().rotateZ(MathUtils.toRad(rotate.z)).rotateY(MathUtils.toRad(rotate.y)).rotateX(MathUtils.toRad(rotate.x)));
        stack.scale(scale.x, scale.y, scale.z);
        stack.translate(-pivot.x / 16F, -pivot.y / 16F, -pivot.z / 16F);
    }

    @Override
    public boolean renderGroup(BufferBuilder builder, PoseStack stack, ModelGroup group, Model model)
    {
        while (this.matrices.size() <= group.index)
        {
            this.matrices.add(new Matrix4f());
        }

        this.matrices.get(group.index).set(stack.last().pose());

        return false;
    }
}
