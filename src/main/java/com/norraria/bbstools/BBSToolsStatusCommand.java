/*
 * Builds the /bbstools command tree with Brigadier. The bare command and "status" share one
 * handler that reports whether BBS and PhysicsMod are loaded. "perf" prints BBSPerfConfig's dump
 * and stats, and "config save" and "config reload" write or re-read BBSToolsConfig. Every handler
 * sends its output to the caller only (the broadcast flag is false) and returns 1.
 */
package com.norraria.bbstools;

import com.norraria.bbstools.config.BBSToolsConfig;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class BBSToolsStatusCommand
{
    private BBSToolsStatusCommand() {}

    /**
     * Accepted forms are /bbstools, /bbstools status, /bbstools perf, /bbstools config save and
     * /bbstools config reload. "config" alone has no executes, so Brigadier rejects it as
     * incomplete.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        dispatcher.register(Commands.literal("bbstools")
            .executes(BBSToolsStatusCommand::status)
            .then(Commands.literal("status").executes(BBSToolsStatusCommand::status))
            .then(Commands.literal("perf").executes(BBSToolsStatusCommand::perf))
            .then(Commands.literal("config")
                .then(Commands.literal("save").executes(BBSToolsStatusCommand::configSave))
                .then(Commands.literal("reload").executes(BBSToolsStatusCommand::configReload))));
    }

    /**
     * The path in the chat message is fixed text and is not read back from what save() wrote.
     */
    private static int configSave(CommandContext<CommandSourceStack> ctx)
    {
        BBSToolsConfig.save();
        ctx.getSource().sendSuccess(
            () -> Component.literal("§aBBSTools config saved to config/bbstools/config.json"),
            false);
        // Brigadier treats a positive return as one successful execution.
        return 1;
    }

    private static int configReload(CommandContext<CommandSourceStack> ctx)
    {
        // Re-runs the startup load routine, so the dump printed next reflects the values after the
        // reload.
        BBSToolsConfig.loadOrCreate();
        ctx.getSource().sendSuccess(
            () -> Component.literal("§aBBSTools config reloaded — " + BBSPerfConfig.dump()),
            false);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx)
    {
        CommandSourceStack src = ctx.getSource();

        // Mod ids are checked through the Fabric loader at call time, and each boolean picks the
        // green or red/gray variant of its line.
        boolean physicsMod = FabricLoader.getInstance().isModLoaded("physicsmod");
        boolean bbs = FabricLoader.getInstance().isModLoaded("bbs");

        // § codes are Minecraft formatting colors (e yellow, 7 gray, a green, c red, f white). The
        // version shown is fixed text.
        src.sendSuccess(() -> Component.literal("§eBBSTools-Fabric §7v0.1.0 — companion mod for BBS"), false);
        src.sendSuccess(() -> Component.literal("§7BBS detected:        " + (bbs ? "§ayes" : "§cno")), false);
        src.sendSuccess(() -> Component.literal("§7PhysicsMod compat:   " + (physicsMod ? "§aactive (anti-poof + bridge)" : "§7not installed")), false);
        src.sendSuccess(() -> Component.literal("§7Commands:           §f/ragdolly"), false);
        src.sendSuccess(() -> Component.literal("§7Keybinds:           §fShift+F9 §7editor · §f^ §7replay picker · §fCtrl+V §7paste-URL"), false);
        src.sendSuccess(() -> Component.literal("§7Run §f/bbstools perf §7for live counters."), false);
        return 1;
    }

    private static int perf(CommandContext<CommandSourceStack> ctx)
    {
        CommandSourceStack src = ctx.getSource();
        // Two separate lines are sent: the configured values first, then the runtime counters.
        src.sendSuccess(() -> Component.literal("§eBBSTools perf config: §7" + BBSPerfConfig.dump()), false);
        src.sendSuccess(() -> Component.literal("§eBBSTools perf stats:  §7" + BBSPerfConfig.stats()), false);
        return 1;
    }
}
