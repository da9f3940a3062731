package braridor.bbs_mod.ui.utils;

import java.nio.ByteBuffer;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.graphics.Framebuffer;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;
import braridor.bbs_mod.utils.Pair;

import org.lwjgl.opengl.GL11;

/**
 * The picking target: a pass draws forms and gizmo handles into it with their picking index as
 * colour (see {@link StencilMap}); {@link #pick} marks a point, and {@link #unbind(StencilMap)}
 * reads the pixels around it back and finds what is there. Two more images of its size take the
 * filters drawn from it: the outline's intermediate image and the highlight.
 */
public class StencilFormFramebuffer
{
    /** How far (in pixels) from the point a gizmo handle or another entry still counts as hit. */
    private static final int RADIUS = 4;

    private final StencilLeser leser = new StencilLeser();
    private Framebuffer framebuffer;
    private Texture zwischenbild;
    private Texture hervorhebungsbild;

    /** The region marked by {@link #pick}, or null. */
    private int[] lage;
    private int index;
    private Pair<Form, String> picked;

    /** Makes the target (first call only; {@code id} names the pass that owns it). */
    public void setup(Link id)
    {
        if (this.framebuffer == null)
        {
            this.framebuffer = new Framebuffer(1, 1, true);
        }
    }

    public Framebuffer getFramebuffer()
    {
        return this.framebuffer;
    }

    public void resize(int width, int height)
    {
        this.framebuffer.resize(width, height);

        if (this.zwischenbild != null)
        {
            this.zwischenbild.setSize(width, height);
        }

        if (this.hervorhebungsbild != null)
        {
            this.hervorhebungsbild.setSize(width, height);
        }
    }

    /** Binds the target for a picking pass and clears it (index 0 is nothing). */
    public void apply()
    {
        this.framebuffer.apply();
        GL11.glClearColor(0F, 0F, 0F, 0F);
        GL11.glClearDepth(1D);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    }

    /** Marks the point (in the target's pixels, origin bottom left) whose entry {@link #unbind(StencilMap)} finds. */
    public void pick(int x, int y)
    {
        this.lage = StencilAuswertung.region(this.framebuffer, x, y, RADIUS, StencilMap.GIZMO_HANDLES);
    }

    /** Ends the pass: the entry at the marked point (a handle near it first) becomes the picked one. */
    public void unbind(StencilMap map)
    {
        this.index = 0;
        this.picked = null;

        if (this.lage != null)
        {
            ByteBuffer daten = this.leser.lesenSofort(this.framebuffer, this.lage[0], this.lage[1], this.lage[2], this.lage[3]);

            this.index = StencilAuswertung.auswerten(this.framebuffer, daten, this.lage, map.picking);
            this.picked = map.picking.get(this.index);
            this.lage = null;
        }

        this.unbind();
    }

    public void unbind()
    {
        this.framebuffer.unbind();
    }

    public boolean hasPicked()
    {
        return this.picked != null;
    }

    public Pair<Form, String> getPicked()
    {
        return this.picked;
    }

    /** The index found at the marked point (a gizmo handle's, an entry's, or 0). */
    public int getIndex()
    {
        return this.index;
    }

    /** Forgets the marked point and what was picked. */
    public void clearPicking()
    {
        this.lage = null;
        this.index = 0;
        this.picked = null;
    }

    /** The intermediate image of the outline filter, of the target's size. */
    public Texture zwischenbild()
    {
        this.zwischenbild = this.sized(this.zwischenbild);

        return this.zwischenbild;
    }

    /** The image the highlight filter draws, of the target's size. */
    public Texture hervorhebungsbild()
    {
        this.hervorhebungsbild = this.sized(this.hervorhebungsbild);

        return this.hervorhebungsbild;
    }

    private Texture sized(Texture texture)
    {
        if (this.framebuffer == null)
        {
            return texture;
        }

        Texture main = this.framebuffer.getMainTexture();

        if (texture == null)
        {
            texture = new Texture();
        }

        if (texture.width != main.width || texture.height != main.height)
        {
            texture.setSize(main.width, main.height);
        }

        return texture;
    }
}
