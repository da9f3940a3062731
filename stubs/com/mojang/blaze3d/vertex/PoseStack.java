// Stand-in for the game's matrix stack (host; not rebuilt).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

public class PoseStack
{
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack()
    {
        this.poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** The current pose. */
    public Pose last()
    {
        return this.poses.peek();
    }

    public void pushPose()
    {
        this.poses.push(this.last().copy());
    }

    public void popPose()
    {
        if (this.poses.size() <= 1)
        {
            throw new IllegalStateException("Pose stack underflow");
        }

        this.poses.pop();
    }

    /** True when only the base pose is left. */
    public boolean isEmpty()
    {
        return this.poses.size() == 1;
    }

    public void translate(double x, double y, double z)
    {
        this.translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z)
    {
        this.last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z)
    {
        Pose pose = this.last();

        pose.pose.scale(x, y, z);

        // A uniform scale leaves directions unchanged; otherwise the normals take the inverse
        // scale (a negative uniform scale flips them).
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z))
        {
            if (x < 0F || y < 0F || z < 0F)
            {
                pose.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
            }
        }
        else
        {
            // Unlike the game's pose, no flag here records that the normals have stopped being
            // unit length after this scale.
            pose.normal.scale(1F / x, 1F / y, 1F / z);
        }
    }

    public void mulPose(Quaternionfc rotation)
    {
        Pose pose = this.last();

        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix)
    {
        Pose pose = this.last();

        pose.pose.mul(matrix);
        pose.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    /** A position matrix and the matching normal matrix. */
    public static final class Pose
    {
        private final Matrix4f pose;
        private final Matrix3f normal;

        private Pose(Matrix4f pose, Matrix3f normal)
        {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose()
        {
            return this.pose;
        }

        public Matrix3f normal()
        {
            return this.normal;
        }

        public Pose copy()
        {
            return new Pose(new Matrix4f(this.pose), new Matrix3f(this.normal));
        }
    }
}
