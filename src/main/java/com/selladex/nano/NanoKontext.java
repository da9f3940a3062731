package com.selladex.nano;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lwjgl.nanovg.NanoVG;
import org.lwjgl.nanovg.NanoVGGL3;
import org.lwjgl.system.MemoryUtil;

/**
 * geteilter NanoVG-kontext mit den schriften "sans" und "bold". keine instanz — {@link #holen()} liefert den kontext.
 */
final class NanoKontext
{
    /** NanoVG-kontext, {@code 0} solange keiner angelegt ist. */
    private static long vg;

    /** schrift-daten; bleiben belegt, da NanoVG sie nicht kopiert. */
    private static ByteBuffer schriftRegular;

    private static ByteBuffer schriftBold;

    private NanoKontext()
    {
    }

    /** liefert den geteilten kontext und legt ihn beim ersten aufruf an; {@code 0}, wenn das fehlschlaegt. */
    public static long holen()
    {
        if (vg != 0L)
        {
            return vg;
        }

        // NVG_STENCIL_STROKES needs a stencil buffer in the target, which the surface FBO
        // provides.
        long neu = NanoVGGL3.nvgCreate(NanoVGGL3.NVG_ANTIALIAS | NanoVGGL3.NVG_STENCIL_STROKES);

        // on every failure vg stays 0, so the next holen() tries again.
        if (neu == 0L)
        {
            System.out.println("[nano] nvgCreate lieferte 0 — kein NanoVG-kontext");
            return 0L;
        }

        MemoryUtil.memFree(schriftRegular);
        MemoryUtil.memFree(schriftBold);
        schriftRegular = ressource("/assets/bbs/fonts/nano/NotoSans-Regular.ttf");
        schriftBold = ressource("/assets/bbs/fonts/nano/NotoSans-Bold.ttf");

        if (schriftRegular == null || schriftBold == null)
        {
            NanoVGGL3.nvgDelete(neu);
            return 0L;
        }

        int regular = NanoVG.nvgCreateFontMem(neu, "sans", schriftRegular, false);
        int fett = NanoVG.nvgCreateFontMem(neu, "bold", schriftBold, false);

        // -1 marks a failed font load.
        if (regular == -1 || fett == -1)
        {
            System.out.println("[nano] font-anlage fehlgeschlagen (regular=" + regular + ", bold=" + fett + ")");
            NanoVGGL3.nvgDelete(neu);
            return 0L;
        }

        vg = neu;

        return vg;
    }

    /** gibt den kontext frei; der naechste {@link #holen()} legt einen neuen an. */
    static void verwerfen()
    {
        // calling this again without a context does nothing.
        if (vg != 0L)
        {
            NanoVGGL3.nvgDelete(vg);
            vg = 0L;
        }
    }

    /** liest eine ressource in einen direkten ByteBuffer; {@code null}, wenn sie fehlt oder unlesbar ist. */
    private static ByteBuffer ressource(String pfad)
    {
        try (InputStream strom = NanoKontext.class.getResourceAsStream(pfad))
        {
            if (strom == null)
            {
                System.out.println("[nano] ressource fehlt: " + pfad);
                return null;
            }

            byte[] bytes = strom.readAllBytes();
            // memAlloc is off-heap memory; flip sets the limit to the byte count, so the whole
            // file is read from position 0.
            ByteBuffer puffer = MemoryUtil.memAlloc(bytes.length);
            puffer.put(bytes).flip();
            return puffer;
        }
        catch (IOException e)
        {
            System.out.println("[nano] ressource unlesbar: " + pfad + " — " + e);
            return null;
        }
    }
}
