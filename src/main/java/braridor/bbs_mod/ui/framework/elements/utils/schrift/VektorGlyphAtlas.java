/*
 * Packs glyph bitmaps row by row into a CPU-side RGBA buffer with a one-pixel gap between glyphs
 * and records each glyph's atlas position and metrics by code point. The pixels are white, and the
 * source coverage, run through a contrast curve, is stored in alpha so the vertex colour tints
 * them. hochladen turns the buffer into a linearly filtered texture and drops it; after that
 * einlegen refuses new glyphs, so all glyphs must be inserted before the upload.
 */
package braridor.bbs_mod.ui.framework.elements.utils.schrift;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.utils.resources.Pixels;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * Ein Schrift-Atlas: alle Buchstaben einer Pixelgroesse zeilenweise in EINER
 * quadratischen RGBA-Textur. Die Graustufen-Bitmaps werden zu einer weissen
 * Maske mit der Deckung im Alphakanal.
 */
public final class VektorGlyphAtlas
{
    /**
     * 512 for pixel sizes up to 24, otherwise 1024.
     */
    public final int seite;
    public final int pixelGroesse;

    public record Glyph(int u, int v, int w, int h, int bearingX, int bearingY, float advance)
    {}

    private final Map<Integer, Glyph> glyphen = new HashMap<>();
    private ByteBuffer bild;
    private Texture texture;
    /**
     * Packing starts at 1, leaving a one-pixel border; zeilenHoehe is the tallest glyph in the
     * current row.
     */
    private int packX = 1;
    private int packY = 1;
    private int zeilenHoehe;

    public VektorGlyphAtlas(int pixelGroesse)
    {
        this.pixelGroesse = pixelGroesse;
        this.seite = pixelGroesse <= 24 ? 512 : 1024;
        // Zeroed memory means every unused pixel is fully transparent.
        this.bild = MemoryUtil.memCalloc(this.seite * this.seite * 4);
    }

    public Glyph holen(int codepoint)
    {
        return this.glyphen.get(codepoint);
    }

    public boolean einlegen(int codepoint, ByteBuffer quelle, int spalten, int zeilen, int pitch, int bearingX, int bearingY, float advance)
    {
        if (this.bild == null)
        {
            return false;
        }

        // When the glyph plus its gap would reach the right edge, packing moves below the tallest
        // glyph of the row plus one pixel.
        if (this.packX + spalten + 1 >= this.seite)
        {
            this.packX = 1;
            this.packY += this.zeilenHoehe + 1;
            this.zeilenHoehe = 0;
        }

        // A glyph that no longer fits is not recorded, so holen returns null for it.
        if (this.packY + zeilen + 1 >= this.seite)
        {
            System.err.println("[vektorschrift] Atlas " + this.pixelGroesse + "px ist voll — '" + new String(Character.toChars(codepoint)) + "' entfaellt");

            return false;
        }

        for (int r = 0; r < zeilen; r++)
        {
            for (int c = 0; c < spalten; c++)
            {
                // pitch is the byte length of one source row and may be larger than spalten; the
                // target uses four bytes per pixel.
                int deckung = kante(quelle.get(r * pitch + c) & 0xff);
                int ziel = ((this.packY + r) * this.seite + this.packX + c) * 4;

                this.bild.put(ziel, (byte) 0xff);
                this.bild.put(ziel + 1, (byte) 0xff);
                this.bild.put(ziel + 2, (byte) 0xff);
                this.bild.put(ziel + 3, (byte) deckung);
            }
        }

        // Zero-size glyphs are still recorded so their advance is known; they only move packX by
        // the gap.
        this.glyphen.put(codepoint, new Glyph(this.packX, this.packY, spalten, zeilen, bearingX, bearingY, advance));

        this.packX += spalten + 1;
        this.zeilenHoehe = Math.max(this.zeilenHoehe, zeilen);

        return true;
    }

    /**
     * Example: 0 gives -0.35 and is clamped to 0, 255 gives 1.35 and is clamped to 255, and 128
     * gives about 0.568 after the gamma step and 157 at the end.
     */
    private static int kante(int deckung)
    {
        /* Kontrast-Kurve: Gamma 0.82, dann um die Mitte mit 1.7 gestreckt
           und auf 0-255 begrenzt. */
        float x = deckung / 255f;

        x = (float) Math.pow(x, 0.82F);
        x = (x - 0.5F) * 1.70F + 0.5F;

        return Math.max(0, Math.min(255, Math.round(x * 255f)));
    }

    public void hochladen()
    {
        if (this.bild == null)
        {
            return;
        }

        Messpunkt.zaehle("vektorschrift.upload");

        // bild is set to null after this, so a second call does nothing and einlegen returns
        // false.
        this.texture = Texture.textureFromPixels(
            new Pixels(this.bild, this.seite, this.seite), GL11.GL_LINEAR);
        this.bild = null;
    }

    public Texture textur()
    {
        return this.texture;
    }
}
