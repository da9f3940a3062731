// Stand-in for the game's baked model quad (host; not rebuilt).
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.rendertype.RenderType;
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

    /** The quad's tint slot (-1 is untinted) and the layer it is drawn with as an item. */
    public record MaterialInfo(int tintIndex, RenderType itemRenderType)
    {
        public MaterialInfo(int tintIndex)
        {
            this(tintIndex, null);
        }

        public boolean isTinted()
        {
            return this.tintIndex != -1;
        }
    }
}
