package braridor.bbs_mod.utils;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Pose stack helpers.
 */
public final class MatrixStackUtils
{
    private MatrixStackUtils()
    {}

    public static void scaleStack(PoseStack stack, float x, float y, float z)
    {
        stack.scale(x, y, z);
    }

    /** Drops the pose's rotation (keeping its place and scale), so what follows faces the view. */
    public static void billboard(PoseStack stack)
    {
        Matrix4f pose = stack.last().pose();
        Vector3f scale = pose.getScale(new Vector3f());

        pose.set3x3(new Matrix4f().scaling(scale));
        stack.last().normal().identity();
    }
}
