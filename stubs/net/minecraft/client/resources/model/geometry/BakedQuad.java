// Stand-in for the game's baked model quad (host; not rebuilt).
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3, Direction direction, MaterialInfo materialInfo)
{
    public Vector3fc position(int index)
    {
        return switch (index)
        {
            case 0 -> this.position0;
            case 1 -> this.position1;
            case 2 -> this.position2;
            default -> this.position3;
        };
    }

    /** The quad's tint slot; -1 is untinted. */
    public record MaterialInfo(int tintIndex)
    {}
}
