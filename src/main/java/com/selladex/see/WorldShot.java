package com.selladex.see;

import com.selladex.util.RenderThread;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.ARGB;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

/**
 * Faengt das vom Spiel gerenderte Weltbild (ohne HUD) als PNG ein: {@link #fangen(String)}
 * meldet einen Pfad an, ein Listener auf {@link LevelRenderEvents#END_MAIN} liest im
 * naechsten Frame das Haupt-Render-Target aus, und der Aufrufer wartet hoechstens 10 s
 * auf das Ergebnis.
 */
public final class WorldShot {

    private WorldShot() {
    }

    /** Offscreen-Ziel fuer {@link #renderWorldToFbo(String)}, folgt der Fenstergroesse. */
    private static TextureTarget fbo;

    /** Angemeldeter Pfad und Ergebnis fuer den naechsten Frame; ein Capture zur Zeit. */
    private static volatile String armPfad;
    /**
     * These are volatile because they are set on the render thread by scharfstellen and read by
     * warten on the calling thread.
     */
    private static volatile CompletableFuture<String> armErgebnis;
    /**
     * This is checked and set only inside scharfstellen, which runs on the render thread, so the
     * listener is registered once.
     */
    private static volatile boolean lauscherDa;

    /** Liest nach dem Level-Pass einmalig das Haupt-Render-Target aus, wenn ein Pfad angemeldet ist. */
    static final class EndMainLauscher implements LevelRenderEvents.EndMain {

        @Override
        public void endMain(LevelRenderContext context) {
            String pfad = armPfad;
            if (pfad == null) {
                return;
            }
            // The path is cleared before reading, so a capture that throws is not retried on every
            // following frame.
            armPfad = null; // one-shot
            CompletableFuture<String> f = armErgebnis;
            String json;
            try {
                json = Readback.captureFramebuffer(
                    Minecraft.getInstance().gameRenderer.mainRenderTarget(), pfad);
            } catch (Throwable t) {
                json = "{\"error\":\"capture failed: " + escape(String.valueOf(t)) + "\"}";
            }
            // Kennzeichnen, dass das Bild aus dem Level-Pass ohne HUD stammt
            if (json.endsWith("}")) {
                json = json.substring(0, json.length() - 1) + ",\"world\":true,\"hud\":false}";
            }
            if (f != null) {
                f.complete(json);
            }
        }
    }

    /**
     * Laeuft auf dem Renderthread: registriert bei Bedarf den Listener und meldet den Pfad an.
     * Liefert {@code null}, wenn angemeldet, sonst einen Fehler-JSON.
     */
    static String scharfstellen(String pfad) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameRenderer == null) {
            return "{\"error\":\"MinecraftClient not available\"}";
        }
        if (client.level == null) {
            return "{\"error\":\"no world loaded (in menu?) — /shot_world needs an in-game world\"}";
        }
        if (!lauscherDa) {
            LevelRenderEvents.END_MAIN.register(new EndMainLauscher());
            lauscherDa = true;
        }
        // The future is published before the path. Once the listener sees a non-null path, it also
        // finds the future that belongs to it.
        armErgebnis = new CompletableFuture<>();
        armPfad = pfad; // ab jetzt faengt der naechste Frame
        return null;
    }

    /** Meldet auf dem Renderthread an und wartet dann auf dem aufrufenden Thread auf das Ergebnis. */
    public static String fangen(String pfad) {
        String sofort = RenderThread.submit(() -> scharfstellen(pfad));
        // A null result means armed, so the caller blocks in warten. Anything else is the error
        // from scharfstellen.
        return sofort == null ? warten() : sofort;
    }

    /** Wartet bis zu 10 s auf das Ergebnis des angemeldeten Captures. */
    static String warten() {
        CompletableFuture<String> f = armErgebnis;
        if (f == null) {
            return "{\"error\":\"armed without future (bug)\"}";
        }
        try {
            return f.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException t) {
            // Disarming on timeout keeps a late frame from writing to this path.
            armPfad = null;
            return "{\"error\":\"no frame within 10s — is the game rendering (window minimized? no level pass)?\"}";
        } catch (Exception e) {
            armPfad = null;
            // Any other failure disarms the same way.
            return "{\"error\":\"wait failed: " + escape(String.valueOf(e)) + "\"}";
        }
    }

    /**
     * Renders the level into an own framebuffer and writes it as PNG.
     * MUST RUN ON THE RENDER THREAD.
     *
     * @return the capture JSON (with {@code path} on success).
     */
    public static String renderWorldToFbo(String path) {
        RenderSystem.assertOnRenderThread();

        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return "{\"error\":\"MinecraftClient not available\"}";
        }
        if (client.level == null) {
            return "{\"error\":\"no world loaded (in menu?) — /shot_world needs an in-game world\"}";
        }

        GameRenderer gameRenderer = client.gameRenderer;
        if (gameRenderer == null) {
            return "{\"error\":\"gameRenderer not available\"}";
        }
        Window window = client.getWindow();
        if (window == null) {
            return "{\"error\":\"window not available\"}";
        }
        int width = window.getWidth();
        int height = window.getHeight();
        if (width <= 0 || height <= 0) {
            return "{\"error\":\"window framebuffer has zero size " + width + "x" + height + "\"}";
        }

        TextureTarget target = framebuffer(width, height);
        client.gameRenderer.mainRenderTarget();

        long t0 = System.nanoTime();
        try {
            // Ziel mit der Himmelsfarbe loeschen
            float[] sky = skyClearColor(client);
            RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                target.getColorTexture(), new Vector4f(sky[0], sky[1], sky[2], 1.0f),
                target.getDepthTexture(), 0.0);

            // Farbausgabe des Level-Passes auf das eigene Ziel umleiten
            RenderSystem.outputColorTextureOverride = target.getColorTextureView();
            gameRenderer.renderLevel(client.getDeltaTracker());

        } catch (Throwable t) {
            return "{\"error\":\"renderWorld failed: " + escape(String.valueOf(t)) + "\"}";
        } finally {
            RenderSystem.outputColorTextureOverride = null;
        }

        // The readback happens after the override is cleared and reads the offscreen target, not
        // the main one.
        String json = Readback.captureFramebuffer(target, path);
        long ms = (System.nanoTime() - t0) / 1_000_000;

        if (json.endsWith("}")) {
            json = json.substring(0, json.length() - 1)
                + ",\"renderMs\":" + ms
                + ",\"world\":true,\"hud\":false}";
        }
        return json;
    }

    /**
     * Loeschfarbe: Nebelfarbe an der Kameraposition, sonst Himmelsfarbe, sonst ein festes
     * Hellblau; schwarze Werte zaehlen als nicht gesetzt.
     */
    private static float[] skyClearColor(Minecraft client) {
        Vec3 wo = client.gameRenderer.mainCamera().position();
        try {
            int nebel = client.level.environmentAttributes().getValue(EnvironmentAttributes.FOG_COLOR, wo);
            // Only the RGB bits are tested, so pure black counts as unset whatever its alpha.
            if ((nebel & 0xFFFFFF) != 0) {
                return entpacken(nebel);
            }
        } catch (Throwable ignored) {
        }
        try {
            int himmel = client.level.environmentAttributes().getValue(EnvironmentAttributes.SKY_COLOR, wo);
            if ((himmel & 0xFFFFFF) != 0) {
                return entpacken(himmel);
            }
        } catch (Throwable ignored) {
        }
        // This fixed color is used when both lookups fail or return black.
        return new float[]{0.47f, 0.65f, 1.0f};
    }

    private static float[] entpacken(int argb) {
        return new float[]{
            ARGB.red(argb) / 255f,
            ARGB.green(argb) / 255f,
            ARGB.blue(argb) / 255f
        };
    }

    private static TextureTarget framebuffer(int w, int h) {
        // One target is kept for all calls; it is created at first use and resized only when the
        // window size changes.
        if (fbo == null) {
            fbo = new TextureTarget("selladex-weltbild", w, h, true, GpuFormat.RGBA8_UNORM);
        } else if (fbo.width != w || fbo.height != h) {
            fbo.resize(w, h);
        }
        return fbo;
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return RenderThread.escape(s);
    }
}
