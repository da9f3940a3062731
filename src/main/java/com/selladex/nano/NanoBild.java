package com.selladex.nano;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

/**
 * Liest den gebundenen Framebuffer aus und schreibt ihn als PNG.
 */
final class NanoBild {
    private NanoBild() {}

    /** Liest (0,0,breite,hoehe) aus dem gebundenen FBO und schreibt ein PNG nach {@code pfad}.
     *  {@code null} = Erfolg, sonst eine JSON-Fehlermeldung. */
    static String alsPng(String pfad, int breite, int hoehe) {
        ByteBuffer puffer = MemoryUtil.memAlloc(breite * hoehe * 4);
        try {
            // Alignment 1 keeps rows packed at breite × 4 bytes, which the row offset below relies
            // on.
            GL33C.glPixelStorei(GL33C.GL_PACK_ALIGNMENT, 1);
            GL33C.glReadPixels(0, 0, breite, hoehe, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, puffer);
            BufferedImage bild = new BufferedImage(
                    breite, hoehe, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < hoehe; y++) {
                int zeile = (hoehe - 1 - y) * breite * 4; // GL y=0 ist UNTEN
                for (int x = 0; x < breite; x++) {
                    int i = zeile + x * 4;
                    int r = puffer.get(i) & 0xFF, g = puffer.get(i + 1) & 0xFF, b = puffer.get(i + 2) & 0xFF, a = puffer.get(i + 3) & 0xFF;
                    // RGBA bytes are regrouped as ARGB for TYPE_INT_ARGB; the & 0xFF masks stop
                    // sign extension.
                    bild.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
                }
            }
            ImageIO.write(bild, "png", new File(pfad));
            return null;
        } catch (Throwable t) {
            // Double quotes become single quotes so the message cannot end the JSON string early;
            // control characters, which JSON strings may not hold, become spaces.
            return "{\"error\":\"png schreiben: " + String.valueOf(t).replace("\"", "'").replaceAll("[\\x00-\\x1f]", " ") + "\"}";
        } finally {
            // The native buffer is freed on success and on failure alike.
            MemoryUtil.memFree(puffer);
        }
    }
}
