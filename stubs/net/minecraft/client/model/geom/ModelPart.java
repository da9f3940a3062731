// Stand-in for the game's model part (host; not rebuilt).
package net.minecraft.client.model.geom;

import java.util.Map;

/**
 * Unlike the game's part, it has no cubes.
 */
public final class ModelPart
{
    private final Map<String, ModelPart> children;
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1F;
    public float yScale = 1F;
    public float zScale = 1F;

    public ModelPart(Map<String, ModelPart> children)
    {
        this.children = children;
    }
}
