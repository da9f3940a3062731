package braridor.bbs_mod.graphics.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.utils.resources.Pixels;

import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The editor's textures by link: loaded from the asset provider as PNG on first use and kept. A
 * link that can't be loaded is remembered as missing (logged once) and gives null.
 */
public class TextureManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger("bbs/textures");

    private final Map<Link, Texture> textures = new HashMap<>();

    /** The texture of the link, or null when the link is null or the image can't be loaded. */
    public Texture getTexture(Link link)
    {
        if (link == null)
        {
            return null;
        }

        if (this.textures.containsKey(link))
        {
            return this.textures.get(link);
        }

        boolean ready = BBSMod.getProvider() != null;
        Texture texture = this.load(link);

        if (ready)
        {
            this.textures.put(link, texture);
        }

        return texture;
    }

    /** Binds the link's texture to GL_TEXTURE_2D of the active texture unit (0 when it is missing). */
    public void bindTexture(Link link)
    {
        Texture texture = this.getTexture(link);

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture == null ? 0 : texture.id);
    }

    private Texture load(Link link)
    {
        if (BBSMod.getProvider() == null)
        {
            LOGGER.warn("Texture {} can't be loaded before the asset provider exists", link);

            return null;
        }

        try (InputStream stream = BBSMod.getProvider().getAsset(link))
        {
            return Texture.textureFromPixels(Pixels.fromPNGStream(stream), GL11.GL_NEAREST);
        }
        catch (IOException | RuntimeException e)
        {
            LOGGER.warn("Texture {} can't be loaded: {}", link, e.getMessage());

            return null;
        }
    }
}
