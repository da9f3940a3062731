// Stand-in for the physics mod's body settings (optional mod; not rebuilt): type, block setting, position, rotation and lifetime as they are set.
package net.diebuddies.physics;

import org.joml.Quaternionf;

public class PhysicsEntity
{
    public final Type type;
    public final Object blockSetting;
    public double x;
    public double y;
    public double z;
    public Quaternionf rotation;
    /** In ticks. */
    public float lifetime;

    public PhysicsEntity(Type type, Object blockSetting)
    {
        this.type = type;
        this.blockSetting = blockSetting;
    }

    public void setRotation(Quaternionf rotation)
    {
        this.rotation = rotation;
    }

    public enum Type
    {
        BLOCK
    }
}
