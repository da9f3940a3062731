/*
 * Draws PNG icons from the classpath as NanoVG image patterns. The icon name is resolved through a
 * cache keyed by NanoVG context and then by name. Each image is decoded once per context, and a
 * failed load stores 0, so it is not retried.
 */
package com.selladex.nano;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.nanovg.NVGPaint;
import org.lwjgl.nanovg.NanoVG;
import org.lwjgl.system.MemoryUtil;

/**
 * Symbole als PNG-Bilder, mit nvgImagePattern gezeichnet. Je NanoVG-Kontext einmal geladen und gecacht.
 */
public final class NanoBilder {
    /**
     * The outer key is the NanoVG context handle. The inner map goes from icon name to image
     * handle, where 0 marks an icon that failed to load.
     */
    private static final Map<Long, Map<String, Integer>> CACHE = new HashMap<>();

    private NanoBilder() {}

    /** Symbol {@code /assets/bbs/nano/icons/<name>.png} als Quadrat der Größe gr mittig bei (cx,cy) mit Alpha zeichnen;
     *  {@code false}, wenn es nicht geladen werden kann. */
    public static boolean symbol(long vg, String name, float cx, float cy, float gr, float alpha) { return symbol(vg, name, cx, cy, gr, alpha, true); }
    /**
     * The icon is drawn as a gr×gr square centred on (cx,cy); for example, cx=cy=50 and gr=16 fill
     * the square from (42,42) to (58,58).
     */
    public static boolean symbol(long vg, String name, float cx, float cy, float gr, float alpha, boolean farbig) {
        int bild = farbig ? handle(vg, name) : handle(vg, name + "_off"); // _off-Variante für ausgeschaltete Zustände
        // fehlt die _off-Variante, das farbige Symbol nehmen
        if (bild == 0 && !farbig) bild = handle(vg, name);
        if (bild == 0) return false;
        float x = cx - gr / 2f, y = cy - gr / 2f;
        try (NVGPaint muster = NVGPaint.calloc()) {
            // The pattern covers exactly the filled rectangle, so the whole image is scaled into
            // the square. The alpha value fades it.
            NanoVG.nvgImagePattern(vg, x, y, gr, gr, 0f, bild, alpha, muster);
            NanoVG.nvgBeginPath(vg);
            NanoVG.nvgRect(vg, x, y, gr, gr);
            NanoVG.nvgFillPaint(vg, muster);
            NanoVG.nvgFill(vg);
        }
        return true;
    }

    private static int handle(long vg, String name) {
        Map<String, Integer> je = CACHE.computeIfAbsent(vg, k -> new HashMap<>());
        Integer da = je.get(name);
        if (da != null) return da;
        int bild = laden(vg, "/assets/bbs/nano/icons/" + name + ".png");
        // A result of 0 is cached too, so a missing or undecodable icon is reported only once.
        je.put(name, bild);
        return bild;
    }

    private static int laden(long vg, String pfad) {
        try (InputStream strom = NanoBilder.class.getResourceAsStream(pfad)) {
            if (strom == null) { System.out.println("[nano] symbol fehlt: " + pfad); return 0; }
            byte[] bytes = strom.readAllBytes();
            // nvgCreateImageMem reads from a native buffer. The bytes are copied into one, and it
            // is freed once the call returns.
            ByteBuffer puffer = MemoryUtil.memAlloc(bytes.length);
            puffer.put(bytes).flip();
            int bild = NanoVG.nvgCreateImageMem(vg, NanoVG.NVG_IMAGE_GENERATE_MIPMAPS, puffer);
            MemoryUtil.memFree(puffer);
            if (bild == 0) System.out.println("[nano] symbol nicht dekodierbar: " + pfad);
            return bild;
        } catch (Exception e) { System.out.println("[nano] symbol-fehler " + pfad + ": " + e); return 0; }
    }
}
