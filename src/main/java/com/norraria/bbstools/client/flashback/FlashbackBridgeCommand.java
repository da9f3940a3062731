package com.norraria.bbstools.client.flashback;

import com.norraria.bbstools.BBSToolsMod;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * Client-side {@code /bbstools record-world start|stop|status} command surface.
 *
 * <p>This command is the user-facing control panel for the {@link FlashbackBridge}.
 * It is registered on the client side ({@code ClientCommandRegistrationCallback}).
 *
 * <p>The command is registered unconditionally — but the action methods check
 * {@link FlashbackBridge#isAvailable()} and emit an explicit in-game chat message
 * ("Flashback not installed ...") when it's false.
 *
 * <p>Sub-commands:
 * <ul>
 *   <li>{@code /bbstools record-world start} &mdash; begin Flashback recording</li>
 *   <li>{@code /bbstools record-world stop}  &mdash; end and flush the .zip</li>
 *   <li>{@code /bbstools record-world status} &mdash; report bridge/Flashback state</li>
 * </ul>
 */
public final class FlashbackBridgeCommand
{
    private FlashbackBridgeCommand()
    {
        // not instantiable
    }

    /**
     * Registers the {@code /bbstools record-world ...} command tree on the client.
     */
    public static void register()
    {
        // Registration is deferred to the callback, which runs whenever the client builds its
        // command dispatcher. The log line below fires when register() is called, not when the
        // tree is added.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) ->
        {
            // Every verb sits under the literals "bbstools" then "record-world". A bare
            // "/bbstools" or "/bbstools record-world" has no executes and is rejected by
            // Brigadier.
            final LiteralArgumentBuilder<FabricClientCommandSource> root =
                ClientCommands.literal("bbstools")
                    .then(ClientCommands.literal("record-world")
                        .then(ClientCommands.literal("start")
                            .executes(ctx -> doStart(ctx.getSource())))
                        .then(ClientCommands.literal("stop")
                            .executes(ctx -> doStop(ctx.getSource())))
                        .then(ClientCommands.literal("status")
                            .executes(ctx -> doStatus(ctx.getSource()))));
            dispatcher.register(root);
        });
        BBSToolsMod.LOG.info("FlashbackBridgeCommand registered — /bbstools record-world start|stop|status");
    }

    // ------------------------------------------------------------------ verbs

    private static int doStart(FabricClientCommandSource src)
    {
        if (!FlashbackBridge.isAvailable())
        {
            // Text starting with § uses Minecraft's legacy formatting codes: §c is red, §7 gray
            // and §a green.
            msg(src, "§c[bbstools] Flashback mod not installed — record-world unavailable.");
            msg(src, "§7Install Flashback (by Quillwright) alongside BBSTools to enable world-recording.");
            // Brigadier treats the returned int as the result count: 0 reports no effect and 1
            // reports success.
            return 0;
        }
        final boolean ok = FlashbackBridge.startRecording();
        if (ok)
        {
            msg(src, "§a[bbstools] Flashback recording started.");
            BBSToolsMod.LOG.info("/bbstools record-world start — Flashback recording begun");
            return 1;
        }
        msg(src, "§c[bbstools] Flashback failed to start recording — see log for details.");
        return 0;
    }

    private static int doStop(FabricClientCommandSource src)
    {
        if (!FlashbackBridge.isAvailable())
        {
            msg(src, "§c[bbstools] Flashback mod not installed — record-world unavailable.");
            return 0;
        }
        final boolean ok = FlashbackBridge.stopRecording();
        if (ok)
        {
            // This message is shown whenever some stop candidate returned without throwing. The
            // bridge does not check any file itself.
            msg(src, "§a[bbstools] Flashback recording stopped — .zip flushed.");
            BBSToolsMod.LOG.info("/bbstools record-world stop — Flashback recording finalised");
            return 1;
        }
        msg(src, "§c[bbstools] Flashback failed to stop recording — see log for details.");
        return 0;
    }

    private static int doStatus(FabricClientCommandSource src)
    {
        final boolean avail = FlashbackBridge.isAvailable();
        msg(src, "§7[bbstools] Flashback bridge status:");
        msg(src, "§7  loaded:    " + (avail ? "§ayes" : "§cno"));
        if (avail)
        {
            // isRecording also returns false when no getter matched or the call failed, so "no"
            // can mean the state is unknown.
            final boolean rec = FlashbackBridge.isRecording();
            msg(src, "§7  recording: " + (rec ? "§ayes" : "§7no"));
        }
        else
        {
            msg(src, "§7  Install Flashback (by Quillwright) to enable world recording.");
        }
        // Status returns 1 even when Flashback is absent, since reporting that state is itself the
        // successful outcome.
        return 1;
    }

    // ------------------------------------------------------------------ helpers

    /** Sends a single-line feedback chat message to the issuing client. */
    private static void msg(FabricClientCommandSource src, String s)
    {
        // The feedback goes only to the local client's chat; it is never sent to the server.
        src.sendFeedback(Component.literal(s));
    }
}
