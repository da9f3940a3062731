package com.norraria.bbstools.client.perf;

import com.norraria.bbstools.perf.BBSPerfConfig;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * <p>{@code /bbstools cinematic-distance <blocks>|off|on|status} — runtime control of
 * the world-render distance cull, with the ergonomic unit (blocks, not the squared
 * value stored in {@link com.norraria.bbstools.perf.BBSPerfConfig#MAX_RENDER_DISTANCE_SQ}).
 *
 * <p>Pairs with the cinematic profile: {@code /bbstools cinematic on} sets this to a large
 * radius; switching back with a small {@code <blocks>} re-narrows it for live editing.
 */
public final class CinematicDistanceCommand {

    private CinematicDistanceCommand() {}

    /**
     * Register the {@code cinematic-distance} subtree under the {@code /bbstools} root.
     *
     * <p><b>Argument semantics.</b> {@code <blocks>} is converted to a <i>squared</i>
     * distance via {@code MAX_RENDER_DISTANCE_SQ = blocks * blocks} and re-enables culling.
     * {@code off} sets {@code ENABLE_DISTANCE_CULLING = false} (skip the cull entirely);
     * {@code on} flips it back; {@code status} (also the bare command) reports state plus
     * the blocks-equivalent.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> {
            // Both this class and CinematicProfileCommand register a "bbstools" literal. Brigadier
            // merges children into an existing node of the same name, so the two subtrees coexist
            // under one root.
            dispatcher.register(ClientCommands.literal("bbstools")
                .then(ClientCommands.literal("cinematic-distance")
                    .executes(ctx -> doStatus(ctx.getSource()))
                    .then(ClientCommands.literal("status")
                        .executes(ctx -> doStatus(ctx.getSource())))
                    .then(ClientCommands.literal("off")
                        .executes(ctx -> doToggle(ctx.getSource(), false)))
                    .then(ClientCommands.literal("on")
                        .executes(ctx -> doToggle(ctx.getSource(), true)))
                    .then(ClientCommands.argument("blocks", IntegerArgumentType.integer(1, 2048))
                        .executes(ctx -> doSet(ctx.getSource(),
                            IntegerArgumentType.getInteger(ctx, "blocks"))))));
        });
    }

    /**
     * Brigadier enforces 1..2048 before this runs, so zero and negative values never reach it. The
     * largest square is 4,194,304.
     */
    private static int doSet(FabricClientCommandSource src, int blocks) {
        // Squares the value to match the stored unit. For example, 300 blocks is stored as
        // 90000.0.
        double sq = (double) blocks * (double) blocks;
        BBSPerfConfig.MAX_RENDER_DISTANCE_SQ = sq;
        // Read the old flag before forcing it on, so the message can say culling was re-enabled.
        boolean wasOff = !BBSPerfConfig.ENABLE_DISTANCE_CULLING;
        BBSPerfConfig.ENABLE_DISTANCE_CULLING = true;
        if (wasOff) {
            msg(src, "§a[cinematic-distance] §fmax draw = §a" + blocks
                + "§f blocks §7(squared = " + (long) sq + ") §e— culling re-enabled");
        } else {
            msg(src, "§a[cinematic-distance] §fmax draw = §a" + blocks
                + "§f blocks §7(squared = " + (long) sq + ")");
        }
        // Brigadier treats the returned 1 as one successful execution.
        return 1;
    }

    private static int doToggle(FabricClientCommandSource src, boolean on) {
        BBSPerfConfig.ENABLE_DISTANCE_CULLING = on;
        if (on) {
            // Echo the current distance so the operator knows what value will kick in.
            int blocks = (int) Math.round(Math.sqrt(BBSPerfConfig.MAX_RENDER_DISTANCE_SQ));
            msg(src, "§a[cinematic-distance] §fculling §aON §7(max draw = §f" + blocks + "§7 blocks)");
        } else {
            msg(src, "§c[cinematic-distance] §fculling §cOFF §7— replays render at any distance §8(watch FPS on big scenes)");
        }
        return 1;
    }

    private static int doStatus(FabricClientCommandSource src) {
        boolean on = BBSPerfConfig.ENABLE_DISTANCE_CULLING;
        int blocks = (int) Math.round(Math.sqrt(BBSPerfConfig.MAX_RENDER_DISTANCE_SQ));
        // The cast drops any fractional part of the stored square.
        long sq = (long) BBSPerfConfig.MAX_RENDER_DISTANCE_SQ;
        String state = on ? "§aON" : "§cOFF";
        msg(src, "§e[cinematic-distance] §fculling=" + state
            + "§f  max=§a" + blocks + "§f blocks §7(squared=" + sq + ")");
        msg(src, "§7  /bbstools cinematic-distance <1-2048> §8| §7off §8| §7on §8| §7status");
        return 1;
    }

    private static void msg(FabricClientCommandSource src, String s) {
        src.sendFeedback(Component.literal(s));
    }
}
