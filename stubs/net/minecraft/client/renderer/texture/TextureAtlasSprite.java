// Stand-in for the game's sprite on a texture atlas (host; not rebuilt).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite
{
}
