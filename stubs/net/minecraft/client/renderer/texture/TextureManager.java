// Stand-in for the game's registry of textures by id (host; not rebuilt).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager
{
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    /** Puts the texture under the id, replacing (not closing) what was there. */
    public void register(Identifier id, AbstractTexture texture)
    {
        this.textures.put(id, texture);
    }

    /** The texture under the id; an id nothing was registered for gets the game's magenta and black "missing" texture. */
    public AbstractTexture getTexture(Identifier id)
    {
        return this.textures.computeIfAbsent(id, (key) ->
        {
            NativeImage missing = new NativeImage(16, 16);

            for (int y = 0; y < 16; y++)
            {
                for (int x = 0; x < 16; x++)
                {
                    missing.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
                }
            }

            return new DynamicTexture(key::toString, missing);
        });
    }
}
