/*
 * Registers the client command `/bbstools cinematic on|off`. Each branch writes four fixed values
 * into the shared static BBSPerfConfig fields, logs the resulting config dump and echoes one chat
 * line. Distances are stored squared. The on branch sets a 1024-block draw radius and a 512-block
 * shadow radius, turns LOD off, and sets the LOD detail radius to 256 blocks. The off branch
 * writes fixed smaller values and turns LOD back on.
 */
package com.norraria.bbstools.client.perf;

import com.norraria.bbstools.BBSToolsMod;
import com.norraria.bbstools.perf.BBSPerfConfig;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * One-command cinematic/capture mode.
 *
 * <p>{@code /bbstools cinematic on} widens the render and shadow-cull distances, disables
 * LOD and widens the LOD detail radius; {@code off} restores the perf-mode
 * defaults. Pure client-side {@link BBSPerfConfig} flags.
 */
public final class CinematicProfileCommand {

    private CinematicProfileCommand() {}

    /**
     * Brigadier merges literal nodes that share a name, so this "bbstools" root can sit beside
     * other subtrees registered under the same literal.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> {
            dispatcher.register(ClientCommands.literal("bbstools")
                .then(ClientCommands.literal("cinematic")
                    .then(ClientCommands.literal("on")
                        .executes(ctx -> doOn(ctx.getSource())))
                    .then(ClientCommands.literal("off")
                        .executes(ctx -> doOff(ctx.getSource())))));
        });
    }

    private static int doOn(FabricClientCommandSource src) {
        // Wide draw distance, wide shadow cull, LOD off.
        BBSPerfConfig.MAX_RENDER_DISTANCE_SQ = 1024.0 * 1024.0;
        // Squared units match the field names, so 512.0 * 512.0 = 262144 stands for a 512-block
        // radius.
        BBSPerfConfig.SHADOW_CULLING_DISTANCE_SQ = 512.0 * 512.0;
        BBSPerfConfig.ENABLE_LOD = false;
        BBSPerfConfig.LOD_DETAIL_RADIUS_SQ = 256.0 * 256.0;
        String line = "§a[bbstools] Cinematic mode ON — visibility maximized for recording";
        // Dumped after all four writes so the log records the new state.
        BBSToolsMod.LOG.info("Cinematic profile ON — {}", BBSPerfConfig.dump());
        msg(src, line);
        // A return of 1 tells Brigadier the command succeeded.
        return 1;
    }

    private static int doOff(FabricClientCommandSource src) {
        // These are constants, not the values saved when cinematic mode was turned on. Any radius
        // set earlier with cinematic-distance is replaced by 96 * 96 = 9216.
        BBSPerfConfig.MAX_RENDER_DISTANCE_SQ = 96.0 * 96.0;
        BBSPerfConfig.SHADOW_CULLING_DISTANCE_SQ = 48.0 * 48.0;
        BBSPerfConfig.ENABLE_LOD = true;
        BBSPerfConfig.LOD_DETAIL_RADIUS_SQ = 64.0 * 64.0;
        String line = "§e[bbstools] Cinematic mode OFF — perf-mode defaults restored";
        BBSToolsMod.LOG.info("Cinematic profile OFF — {}", BBSPerfConfig.dump());
        msg(src, line);
        return 1;
    }

    private static void msg(FabricClientCommandSource src, String s) {
        src.sendFeedback(Component.literal(s));
    }
}
