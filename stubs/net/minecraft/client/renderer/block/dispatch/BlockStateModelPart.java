// Stand-in for a part of the game's baked block model (host; not rebuilt).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface BlockStateModelPart
{
    /** The quads facing {@code side}. */
    List<BakedQuad> getQuads(Direction side);
}
