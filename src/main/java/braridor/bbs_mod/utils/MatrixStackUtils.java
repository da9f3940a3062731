package braridor.bbs_mod.utils;

import com.mojang.blaze3d.vertex.PoseStack;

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
}
