// Stand-in for the game's model part (host; not rebuilt).
package net.minecraft.client.model.geom;

import java.util.Map;

public final class ModelPart
{
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children)
    {
        this.children = children;
    }
}
