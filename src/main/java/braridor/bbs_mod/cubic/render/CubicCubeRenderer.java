package braridor.bbs_mod.cubic.render;

import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.utils.joml.Matrices;

import org.joml.Vector3f;

/**
 * Places the cubes of a cubic model: turned about their pivot (pixels, 16 to a block).
 */
public class CubicCubeRenderer
{
    public static void moveToPivot(PoseStack stack, Vector3f pivot)
    {
        stack.translate(pivot.x / 16F, pivot.y / 16F, pivot.z / 16F);
    }

    /** Turns by the Euler angles in degrees (Z, then Y, then X). */
    public static void rotate(PoseStack stack, Vector3f rotate)
    {
        stack.mulPose(Matrices.toLocalRotationZYXDegrees(rotate));
    }

    public static void moveBackFromPivot(PoseStack stack, Vector3f pivot)
    {
        stack.translate(-pivot.x / 16F, -pivot.y / 16F, -pivot.z / 16F);
    }
}
