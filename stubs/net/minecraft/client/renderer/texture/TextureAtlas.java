// Stand-in for the game's texture atlas (host; not rebuilt).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlas
{
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
}
