package com.selladex.see;

import com.selladex.util.RenderThread;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.ui.utils.Gizmo;
import braridor.bbs_mod.ui.utils.StencilFormFramebuffer;
import braridor.bbs_mod.utils.resources.Pixels;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * GPU-Readback &rarr; PNG. Liest Texturen und Framebuffer auf die CPU zurueck und
 * schreibt sie als PNG, standardmaessig nach {@code <spiel-dir>/selladex-shots/}.
 * Alle Methoden liefern eine JSON-Antwort.
 */
public final class Readback {

    private Readback() {
    }

    /**
     * Schreibt einen Puffer des {@code sphereHighlight}-Framebuffers aus {@link Gizmo} als PNG:
     * {@code "zwischenbild"} liefert das Zwischenbild, jeder andere Wert die Haupttextur.
     * Greift per Reflexion auf das private Feld zu; ist der Puffer noch nicht eingerichtet,
     * wird ein Fehler gemeldet. Aufruf auf dem Renderthread.
     */
    static String pufferSchreiben(String was) {
        try {
            // The field is looked up by name at runtime; if it is absent or of another type, the
            // resulting exception is caught below and returned as an error JSON.
            Field f = Gizmo.class.getDeclaredField("sphereHighlight");
            f.setAccessible(true);
            StencilFormFramebuffer puffer = (StencilFormFramebuffer) f.get(Gizmo.INSTANCE);
            if (puffer == null || puffer.getFramebuffer() == null) {
                return "{\"error\":\"sphereHighlight ist noch nicht eingerichtet — erst mit Hover rendern lassen\"}";
            }
            Texture textur = "zwischenbild".equals(was)
                ? puffer.zwischenbild()
                : puffer.getFramebuffer().getMainTexture();
            // The file name is built from `was` as given, so any value other than "zwischenbild"
            // still writes the main texture, just under its own name.
            return texturSchreiben(textur, new File(shotsDir(), "puffer-" + was + ".png").getAbsolutePath());
        } catch (Throwable t) {
            return "{\"error\":\"" + escape(String.valueOf(t)) + "\"}";
        }
    }

    /**
     * Liest eine einzelne {@link Texture} und schreibt ihre RGB-Werte deckend als PNG.
     * Muss auf dem Renderthread laufen. Liefert die JSON-Antwort mit der RGB-Summe.
     */
    public static String texturSchreiben(Texture textur, String pfad) {
        RenderSystem.assertOnRenderThread();
        if (textur == null || !textur.isValid()) {
            return "{\"error\":\"textur fehlt oder ist ungueltig\"}";
        }
        Pixels pixels = Texture.pixelsFromTexture(textur);
        if (pixels == null) {
            return "{\"error\":\"pixelsFromTexture lieferte null\"}";
        }
        int width = textur.width;
        int height = textur.height;
        long summe = 0;
        try {
            ByteBuffer buffer = pixels.getBuffer();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are read as tightly packed 4-byte RGBA in row order. For example,
                    // with width 100, pixel (3, 2) starts at (2*100+3)*4 = 812. The fourth byte is
                    // skipped, so the PNG is always opaque.
                    int i = (y * width + x) * 4;
                    int r = buffer.get(i) & 0xFF;
                    int g = buffer.get(i + 1) & 0xFF;
                    int b = buffer.get(i + 2) & 0xFF;
                    // This is a long because each pixel adds up to 765; a 4096x4096 texture can
                    // reach about 12.8 billion, which is beyond int range.
                    summe += r + g + b;
                    image.setRGB(x, y, 0xFF000000 | (r << 16) | (g << 8) | b);
                }
            }
            ImageIO.write(image, "png", new File(pfad));
        } catch (Exception e) {
            return "{\"error\":\"" + escape(String.valueOf(e)) + "\"}";
        } finally {
            // The pixel buffer is released on every path, including when ImageIO fails and the
            // error JSON is returned.
            pixels.delete();
        }
        return "{\"w\":" + width + ",\"h\":" + height + ",\"summeRGB\":" + summe + ",\"path\":\"" + escape(pfad) + "\"}";
    }

    /**
     * Reads the main framebuffer and writes a PNG.
     */
    public static String captureMainFramebuffer(String path) {
        Minecraft client = Minecraft.getInstance();

        if (client == null) {
            return "{\"error\":\"MinecraftClient not available\"}";
        }

        RenderTarget fb = client.gameRenderer.mainRenderTarget();

        if (fb == null) {
            return "{\"error\":\"main framebuffer not available\"}";
        }

        return captureFramebuffer(fb, path);
    }

    /**
     * Reads any framebuffer's color target and writes a PNG.
     */
    public static String captureFramebuffer(RenderTarget fb, String path) {
        RenderSystem.assertOnRenderThread();

        int width = fb.width;
        int height = fb.height;
        if (width <= 0 || height <= 0) {
            return "{\"error\":\"framebuffer has zero size " + width + "x" + height + "\"}";
        }

        long t0 = System.nanoTime();
        // Eigenes Lese-FBO mit der Farbtextur des Ziels als Read-Framebuffer binden.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, leseFboFuer(fb));
        // Four bytes per pixel, matching GL_BGRA with GL_UNSIGNED_BYTE.
        ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);

        // GL_PACK_*-Werte sichern, fuer das Lesen setzen und danach wiederherstellen,
        // auch wenn das Lesen wirft.
        int[] pack = {
            GL11.GL_PACK_ALIGNMENT,
            GL11.GL_PACK_ROW_LENGTH,
            GL11.GL_PACK_SKIP_ROWS,
            GL11.GL_PACK_SKIP_PIXELS
        };
        int[] previousPack = new int[pack.length];
        for (int i = 0; i < pack.length; i++) {
            previousPack[i] = GL11.glGetInteger(pack[i]);
            // ALIGNMENT auf 1, alle anderen auf 0 (Standard).
            GL11.glPixelStorei(pack[i], i == 0 ? 1 : 0);
        }
        try {
            GL11.glReadPixels(0, 0, width, height, GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE, buffer);
        } finally {
            for (int i = 0; i < pack.length; i++) {
                GL11.glPixelStorei(pack[i], previousPack[i]);
            }
        }
        // This sets the read binding to 0, not to whatever was bound before the call.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);

        boolean allZero = true;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                // The byte order is B, G, R, A because glReadPixels was asked for GL_BGRA.
                int b = buffer.get(i) & 0xFF;
                int g = buffer.get(i + 1) & 0xFF;
                int r = buffer.get(i + 2) & 0xFF;
                int a = buffer.get(i + 3) & 0xFF;
                // Alpha counts toward the all-zero check even though it is dropped from the image.
                // A fully transparent black buffer is still flagged.
                if (allZero && (r != 0 || g != 0 || b != 0 || a != 0)) {
                    allZero = false;
                }
                int argb = (0xFF << 24) | (r << 16) | (g << 8) | b;
                // GL rows start at the bottom and image rows at the top, so rows are flipped. With
                // height 480, GL row 0 becomes image row 479.
                image.setRGB(x, height - 1 - y, argb);
            }
        }

        try {
            File file = new File(path);

            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            ImageIO.write(image, "png", file);
        } catch (Exception e) {
            // getMessage() may be null; String.valueOf turns that into the text "null".
            return "{\"error\":\"" + escape(String.valueOf(e.getMessage())) + "\"}";
        }

        long ms = (System.nanoTime() - t0) / 1_000_000;
        String json = "{\"w\":" + width + ",\"h\":" + height + ",\"ms\":" + ms + ",\"path\":\"" + escape(path) + "\"";

        if (allZero) {
            json += ",\"warning\":\"framebuffer all-zero\"";
        }

        json += "}";

        return json;
    }

    /** Ausgabeverzeichnis {@code <spiel-dir>/selladex-shots}, wird bei Bedarf angelegt. */
    static File shotsDir() {
        Minecraft client = Minecraft.getInstance();
        // Without a client or game directory, the folder is created relative to the working
        // directory.
        File base = (client != null && client.gameDirectory != null) ? client.gameDirectory : new File(".");
        File dir = new File(base, "selladex-shots");
        dir.mkdirs();
        return dir;
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return RenderThread.escape(s);
    }

    /** ID des wiederverwendeten Lese-FBO; 0 bis zur ersten Benutzung. */
    private static int leseFbo = 0;

    /**
     * Haengt die Farbtextur von {@code ziel} an das Lese-FBO, stellt die vorherige
     * Read-Framebuffer-Bindung wieder her und liefert die ID des Lese-FBO.
     */
    private static int leseFboFuer(RenderTarget ziel) {
        // The color texture must be GL-backed; any other implementation fails this cast with a
        // ClassCastException.
        int textur = ((GlTexture) ziel.getColorTexture()).glId();
        // The FBO is created once on first use and reused for every later capture.
        if (leseFbo == 0) {
            leseFbo = GL30.glGenFramebuffers();
        }
        // The caller's read binding is saved and put back, so attaching the texture leaves the GL
        // binding state as it was.
        int vorher = GL30.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, leseFbo);
        // Each call replaces attachment 0, so the FBO always points at the texture of the latest
        // `ziel`.
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_TEXTURE_2D, textur, 0);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, vorher);
        return leseFbo;
    }
}
