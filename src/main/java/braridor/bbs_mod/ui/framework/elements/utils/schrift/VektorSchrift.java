/*
 * Loads the font asset into native memory on the first holen call, opens it with FreeType and
 * keeps one shared instance. If that fails, it records the failure so holen keeps returning null
 * and zeichnet reports false. For each device pixel size, BASIS times the GUI scale, it rasterises
 * a fixed character set into a VektorGlyphAtlas on first use and caches it. breite measures and
 * zeichne draws from that atlas, dividing device-pixel metrics by the scale to get GUI units, and
 * umbruch wraps with breite as its measure. A section sign (0xA7) and the next character form a
 * colour code: measuring skips the pair, and drawing changes the colour.
 */
package braridor.bbs_mod.ui.framework.elements.utils.schrift;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.freetype.FT_Bitmap;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FT_GlyphSlot;
import org.lwjgl.util.freetype.FreeType;

/**
 * Die Vektorschrift: rastert die Schrift mit FreeType passend zur GUI-Skala,
 * je Pixelgroesse in einen eigenen Atlas, und zeichnet Text daraus.
 */
public final class VektorSchrift
{
    /** Grundgroesse in GUI-Punkten; wird mit der GUI-Skala multipliziert. */
    private static final int BASIS = 9;
    /** Abstand von der Oberkante zur Grundlinie in GUI-Punkten. */
    private static final int GRUNDLINIE = 7;

    /**
     * One shared instance; kaputt latches once construction has failed.
     */
    private static VektorSchrift instanz;
    private static boolean kaputt;

    private long bibliothek;
    private FT_Face gesicht;
    private ByteBuffer schriftBytes;
    private Map<Integer, VektorGlyphAtlas> atlanten = new HashMap<>();

    /** Zeichnet dieser Satz Vektorschrift? Schalter an, Text nicht null und die Schrift geladen. */
    public static boolean zeichnet(String text)
    {
        // holen() here also triggers the lazy construction on the first call.
        return BBSSettings.fontVector != null
            && BBSSettings.fontVector.get()
            && text != null
            && holen() != null;
    }

    /** Liefert null, wenn die Schrift nicht gestartet werden konnte. */
    public static VektorSchrift holen()
    {
        // A failed start is never retried.
        if (kaputt)
        {
            return null;
        }

        if (instanz == null)
        {
            try
            {
                // Catching Throwable also turns errors, not just exceptions, into the fallback
                // state.
                instanz = new VektorSchrift();
            }
            catch (Throwable t)
            {
                kaputt = true;

                System.err.println("[vektorschrift] Start fehlgeschlagen — es bleibt beim Bitmap-Font: " + t);
            }
        }

        return instanz;
    }

    private VektorSchrift() throws Exception
    {
        byte[] bytes;

        try (InputStream stream = BBSMod.getProvider().getAsset(Link.assets("fonts/inter-variable.ttf")))
        {
            bytes = stream.readAllBytes();
        }

        // FreeType reads a memory face from this buffer without copying it, so the buffer is kept
        // in a field for as long as the face exists.
        this.schriftBytes = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();

        // The single pointer slot receives the library handle first and is then reused for the
        // face handle.
        PointerBuffer zeiger = BufferUtils.createPointerBuffer(1);
        int fehler = FreeType.FT_Init_FreeType(zeiger);

        if (fehler != 0)
        {
            throw new IllegalStateException("FT_Init_FreeType: " + fehler);
        }

        this.bibliothek = zeiger.get(0);
        fehler = FreeType.FT_New_Memory_Face(this.bibliothek, this.schriftBytes, 0, zeiger);

        if (fehler != 0)
        {
            throw new IllegalStateException("FT_New_Memory_Face: " + fehler);
        }

        this.gesicht = FT_Face.create(zeiger.get(0));
    }

    private float skala()
    {
        return Minecraft.getInstance().getWindow().getGuiScale();
    }

    private VektorGlyphAtlas atlas()
    {
        // Example: scale 2 gives 18 px; scale 0.5 gives round(4.5) = 5, which is raised to the
        // minimum of 6.
        int px = Math.max(6, Math.round(BASIS * this.skala()));

        return this.atlanten.computeIfAbsent(px, this::rastern);
    }

    private VektorGlyphAtlas rastern(int px)
    {
        VektorGlyphAtlas atlas = new VektorGlyphAtlas(px);

        // A width of 0 tells FreeType to use the same value as the height.
        FreeType.FT_Set_Pixel_Sizes(this.gesicht, 0, px);

        // Only printable ASCII, 0xA0–0xFF and a few dashes, quotes, the ellipsis and the euro sign
        // are rasterised; characters that fail to load get no entry.
        for (int cp = 32; cp <= 8364; cp++)
        {
            boolean gewollt = cp <= 126
                || (cp >= 0xA0 && cp <= 0xFF)
                || cp == 0x2013 || cp == 0x2014 || cp == 0x2018 || cp == 0x2019
                || cp == 0x201A || cp == 0x201C || cp == 0x201D || cp == 0x201E
                || cp == 0x2026 || cp == 0x20AC;

            if (gewollt && FreeType.FT_Load_Char(this.gesicht, cp, FreeType.FT_LOAD_RENDER) == 0)
            {
                FT_GlyphSlot schlitz = this.gesicht.glyph();
                FT_Bitmap bitmap = schlitz.bitmap();
                int spalten = bitmap.width();
                int zeilen = bitmap.rows();
                // The buffer length is taken as pitch times rows.
                int pitch = Math.abs(bitmap.pitch());
                ByteBuffer quelle = zeilen > 0 && pitch > 0 ? bitmap.buffer(pitch * zeilen) : null;
                // FreeType gives the advance in 26.6 fixed point, so 640 becomes 10 px.
                float vorschub = schlitz.advance().x() / 64.0F;

                if (quelle == null)
                {
                    // Glyphs without a bitmap, such as a space, are stored with zero size so that
                    // only their advance counts.
                    atlas.einlegen(cp, BufferUtils.createByteBuffer(1), 0, 0, 1, 0, 0, vorschub);
                }
                else
                {
                    atlas.einlegen(cp, quelle, spalten, zeilen, pitch, schlitz.bitmap_left(), schlitz.bitmap_top(), vorschub);
                }
            }
        }

        // The upload comes last because the atlas accepts no glyphs after it.
        atlas.hochladen();

        return atlas;
    }

    public int breite(String text)
    {
        VektorGlyphAtlas atlas = this.atlas();
        float skala = this.skala();
        float summe = 0F;

        for (int i = 0; i < text.length(); )
        {
            int cp = text.codePointAt(i);

            // A colour code takes two chars and has no width; a lone trailing section sign is
            // measured as a normal character.
            if (cp == 0xA7 && i + 1 < text.length())
            {
                i += 2;

                continue;
            }

            VektorGlyphAtlas.Glyph glyph = atlas.holen(cp);

            // A missing glyph counts as a third of the pixel size, e.g. 6 px at 18 px.
            summe += glyph != null ? glyph.advance() : atlas.pixelGroesse / 3F;
            i += Character.charCount(cp);
        }

        // Device pixels are turned into GUI units, e.g. a sum of 36 at scale 2 gives 18.
        return Math.round(summe / skala);
    }

    public List<String> umbruch(String text, int breite)
    {
        return VektorStil.umbruch(text, breite, this::breite);
    }

    public void zeichne(Batcher2D batcher, String text, float x, float y, int color, boolean schatten)
    {
        if (schatten)
        {
            // The shadow is one device pixel to the lower right (0.5 GUI units at scale 2) and is
            // drawn first so the main pass lies on top.
            float versatz = 1F / this.skala();

            this.durchgang(batcher, text, x + versatz, y + versatz, color, true);
        }

        this.durchgang(batcher, text, x, y, color, false);
    }

    private void durchgang(Batcher2D batcher, String text, float x, float y, int basis, boolean dunkeln)
    {
        VektorGlyphAtlas atlas = this.atlas();
        float skala = this.skala();
        float stift = x;
        float grundlinie = y + GRUNDLINIE;
        int farbe = basis;
        GlyphNetz netz = new GlyphNetz();

        for (int i = 0; i < text.length(); )
        {
            int cp = text.codePointAt(i);

            if (cp == 0xA7 && i + 1 < text.length())
            {
                // An unknown code keeps the current colour; r resets it to the colour passed in.
                int neu = VektorStil.farbe(text.charAt(i + 1), basis, farbe);

                farbe = neu == VektorStil.BEHALTEN ? farbe : neu;
                i += 2;

                continue;
            }

            VektorGlyphAtlas.Glyph glyph = atlas.holen(cp);

            if (glyph == null)
            {
                // Same fallback width as in breite, in GUI units.
                stift += atlas.pixelGroesse / 3F / skala;
                i += Character.charCount(cp);

                continue;
            }

            // Zero-width glyphs add no quad but still move the pen.
            if (glyph.w() > 0)
            {
                float gx = stift + glyph.bearingX() / skala;
                // bearingY is the height of the bitmap top above the baseline, so it is subtracted
                // to find the top edge.
                float gy = grundlinie - glyph.bearingY() / skala;

                // The size on screen is in GUI units, while the texture rectangle stays in atlas
                // pixels for GlyphNetz to normalise.
                netz.lege(gx, gy, glyph.w() / skala, glyph.h() / skala, glyph.u(), glyph.v(), glyph.w(), glyph.h(),
                    dunkeln ? VektorStil.dunkeln(farbe) : farbe);
            }

            stift += glyph.advance() / skala;
            i += Character.charCount(cp);
        }

        // Each pass submits all its glyphs as a single mesh.
        netz.einreichen(batcher, atlas.textur(), atlas.seite);
    }
}
