package com.norraria.bbstools.client.qol;

import com.norraria.bbstools.BBSToolsMod;
import com.norraria.bbstools.client.keybinds.BBSKeyCategories;
import com.norraria.bbstools.client.shader.ShaderHotReload;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.mojang.blaze3d.platform.InputConstants;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quick-win QoL keybinds — three logical actions, one event wiring.
 *
 * <p>Three separate {@link KeyMapping}s map to gameplay actions; the Veil-crowd
 * toggle is additionally gated behind {@code FabricLoader.isDevelopmentEnvironment()}.
 *
 * <p>Why one class instead of three: all three need the same lifecycle —
 * register on client init, poll in END_CLIENT_TICK, dispatch when {@code
 * consumeClick()} returns true.
 *
 * <p>{@link #DEV_ENV} is exposed so other code can check the development
 * environment without re-evaluating Fabric Loader.
 */
public final class QuickWinKeybinds {

    /** True iff we're running in a development environment (gates the Veil-crowd toggle). */
    public static final boolean DEV_ENV =
        FabricLoader.getInstance().isDevelopmentEnvironment();

    /**
     * Used only by getFilmPanel; the other handlers log through BBSToolsMod.LOG.
     */
    private static final Logger LOG =
        LoggerFactory.getLogger("bbstools/qol/quickwins");

    private static KeyMapping cinematicToggle;
    /**
     * Stays null unless DEV_ENV; drain() must keep tolerating null.
     */
    private static KeyMapping veilCrowdToggle;   // null in production
    private static KeyMapping shaderReload;
    private static boolean cinematicActive;

    private QuickWinKeybinds() {}

    public static void register() {
        cinematicToggle = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.bbstools.cinematic_toggle",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F4,
            BBSKeyCategories.BBSTOOLS
        ));

        if (DEV_ENV) {
            veilCrowdToggle = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.bbstools.veil_crowd_toggle",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_UNKNOWN,   // unbound by default — opt-in via Controls
                BBSKeyCategories.BBSTOOLS
            ));
        }

        shaderReload = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.bbstools.shader_reload",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F8,
            BBSKeyCategories.BBSTOOLS
        ));

        ClientTickEvents.END_CLIENT_TICK.register(QuickWinKeybinds::tick);
        LOG.info("Quick-win keybinds registered: F4 cinematic toggle, F8 shader reload"
            + (DEV_ENV ? ", Veil-crowd toggle (unbound)." : "."));
    }

    private static void tick(Minecraft client) {
        if (client == null) return;
        // Drain every mapping before dispatching; multiple queued clicks of the
        // same mapping collapse into a single action per tick.
        boolean fireCinematic = drain(cinematicToggle);
        boolean fireVeil      = drain(veilCrowdToggle);
        boolean fireShaderReload = drain(shaderReload);

        if (fireCinematic) handleCinematic(client);
        if (fireVeil)      handleVeilCrowd(client);
        if (fireShaderReload) handleShaderReload(client);
    }

    /**
     * A null mapping counts as not pressed, which covers veilCrowdToggle outside the development
     * environment.
     */
    private static boolean drain(KeyMapping kb) {
        boolean any = false;
        if (kb == null) return false;
        while (kb.consumeClick()) any = true;
        return any;
    }

    private static void handleCinematic(Minecraft client) {
        // Flip the BBSPerfConfig flags that gate the aggressive LOD/culling
        // path. Values restored when cinematic mode is switched off:
        //   MAX_RENDER_DISTANCE_SQ        96² = 9216.0
        //   SHADOW_CULLING_DISTANCE_SQ    48² = 2304.0
        //   ENABLE_LOD                    true
        //   LOD_DETAIL_RADIUS_SQ          64² = 4096.0
        //
        // Cinematic ON  → render radius 1024², shadow radius 512², LOD off,
        //                 detail-radius 256². Wide view, no aggressive culling.
        // Cinematic OFF → restore the values above.
        //
        // "On" is tracked by a client-side flag, independent of the LOD
        // setting. The toggle is not persisted.
        boolean cinematicOn = cinematicActive;
        cinematicActive = !cinematicOn;
        // This branch runs while cinematic mode is on and switches it off.
        if (cinematicOn) {
            BBSPerfConfig.MAX_RENDER_DISTANCE_SQ     = 96 * 96;
            BBSPerfConfig.SHADOW_CULLING_DISTANCE_SQ = 48 * 48;
            BBSPerfConfig.ENABLE_LOD                 = true;
            BBSPerfConfig.LOD_DETAIL_RADIUS_SQ       = 64 * 64;
            actionBar(client, "§e[bbstools] Cinematic mode OFF — perf defaults restored");
            BBSToolsMod.LOG.info("F4 → cinematic OFF — {}", BBSPerfConfig.dump());
        } else {
            // 1024 * 1024 = 1,048,576 and 256 * 256 = 65,536, so the int products cannot overflow.
            BBSPerfConfig.MAX_RENDER_DISTANCE_SQ     = 1024 * 1024;
            BBSPerfConfig.SHADOW_CULLING_DISTANCE_SQ = 512 * 512;
            BBSPerfConfig.ENABLE_LOD                 = false;
            BBSPerfConfig.LOD_DETAIL_RADIUS_SQ       = 256 * 256;
            actionBar(client, "§a[bbstools] Cinematic mode ON — visibility maximized");
            BBSToolsMod.LOG.info("F4 → cinematic ON — {}", BBSPerfConfig.dump());
        }
    }

    private static void handleVeilCrowd(Minecraft client) {
        // Stub: Veil is unavailable, so only a user-facing message is shown.
        actionBar(client, "§b[bbstools] §fVeil-crowd renderer: §cnicht verfuegbar (Veil fehlt fuer 26.2)");
        BBSToolsMod.LOG.info("F2 → Veil-crowd angefragt, aber Veil ist in P3 stillgelegt");
    }

    private static void handleShaderReload(Minecraft client) {
        actionBar(client, "§a[BBSTools] Reloading shaders (Iris pack + BBS core/instancing)…");
        BBSToolsMod.LOG.info("F7 → ShaderHotReload.reload() + BBSShaders.setup() requested");

        // BBS-owned GL programs (core, instancing)
        boolean bbsOk = reloadBbsCoreShaders();

        // Iris shaderpack programs (optional)
        boolean irisOk = false;
        // Also catches exceptions, even though reload() reports failure by returning false.
        try {
            irisOk = ShaderHotReload.INSTANCE.reload();
            if (!irisOk) {
                BBSToolsMod.LOG.warn("F7 → ShaderHotReload.reload() returned false "
                        + "(Iris missing or reload threw — check bbstools/shader-reload log)");
            }
        } catch (Throwable t) {
            BBSToolsMod.LOG.warn("F7 Iris shader reload failed: {}", t.toString(), t);
        }

        // Each of the four combinations of outcomes gets its own action-bar message.
        if (bbsOk && irisOk) {
            actionBar(client, "§a[BBSTools] Shaders reloaded (BBS core + Iris pack)");
        } else if (bbsOk) {
            actionBar(client, "§a[BBSTools] BBS core/instancing shaders reloaded (Iris skipped)");
        } else if (irisOk) {
            actionBar(client, "§a[BBSTools] Iris pack reloaded (BBS core reload failed — see log)");
        } else {
            actionBar(client, "§c[BBSTools] Shader reload failed — see log");
        }
    }

    /**
     * Recompiles the GLSL programs owned by {@code braridor.bbs_mod.client.BBSShaders}
     * by reflectively invoking its static {@code setup()} method.
     */
    private static boolean reloadBbsCoreShaders() {
        try {
            Class<?> bbsShaders = Class.forName("braridor.bbs_mod.client.BBSShaders");
            // setup must be public, static and take no arguments; an exception it throws arrives
            // wrapped and is handled by the Throwable branch.
            bbsShaders.getMethod("setup").invoke(null);
            BBSToolsMod.LOG.info("F7 → BBSShaders.setup() done (core + instancing GLSL recompiled)");
            return true;
        } catch (ClassNotFoundException e) {
            BBSToolsMod.LOG.warn("F7 → BBSShaders not found (BBS jar missing?) — core reload skipped");
            return false;
        } catch (Throwable t) {
            BBSToolsMod.LOG.warn("F7 → BBSShaders.setup() threw: {}", t.toString(), t);
            return false;
        }
    }

    /** Looks up the film panel on the BBS dashboard, or null if unavailable. */
    @SuppressWarnings("unused")
    private static UIFilmPanel getFilmPanel() {
        try {
            UIDashboard dashboard = BBSModClient.getDashboard();
            if (dashboard == null) return null;
            return dashboard.getPanel(UIFilmPanel.class);
        } catch (Throwable t) {
            LOG.debug("getFilmPanel failed: {}", t.toString());
            return null;
        }
    }

    private static void actionBar(Minecraft client, String msg) {
        // Overlay message on the action bar, no chat noise. Skipped while no player exists.
        try {
            if (client != null && client.player != null) {
                client.player.sendOverlayMessage(Component.literal(msg));
            }
        } catch (Throwable ignored) { /* action-bar write must never bring the client down */ }
    }
}
