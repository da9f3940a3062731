/*
 * Registers a client-side command tree whose on, off and toggle branches write the shared volatile
 * flag SprintFovState.MANUAL_SPRINT, while the bare sprintfov form only reads it; every branch
 * replies in chat with the resulting state. Nothing is registered until the client command
 * registration event fires, because register only adds a listener.
 */
package com.norraria.bbstools.client.tracker;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.network.chat.Component;

/**
 * Client-side command tree that toggles the manual sprint-FOV state.
 *
 *   /bbstools sprintfov          (show current state)
 *   /bbstools sprintfov on       (boost ON)
 *   /bbstools sprintfov off      (back to entity-detected)
 *   /bbstools sprintfov toggle   (flip)
 */
public final class SprintFovManualCommand {

    private SprintFovManualCommand() {}

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Brigadier merges literal nodes of the same name, so this bbstools root can share the
            // dispatcher with other bbstools subcommands registered on the same event.
            dispatcher.register(ClientCommands.literal("bbstools")
                .then(ClientCommands.literal("sprintfov")
                    .then(ClientCommands.literal("on").executes(c -> {
                        SprintFovState.MANUAL_SPRINT = true;
                        c.getSource().sendFeedback(Component.literal(
                            "\u00A7a[bbstools] sprint FOV manual = ON (1.15x boost)"));
                        // Returning 1 reports one successful execution to Brigadier; every branch
                        // does this and none signals failure.
                        return 1;
                    }))
                    .then(ClientCommands.literal("off").executes(c -> {
                        SprintFovState.MANUAL_SPRINT = false;
                        c.getSource().sendFeedback(Component.literal(
                            "\u00A7e[bbstools] sprint FOV manual = OFF (back to entity-detected)"));
                        return 1;
                    }))
                    .then(ClientCommands.literal("toggle").executes(c -> {
                        SprintFovState.MANUAL_SPRINT = !SprintFovState.MANUAL_SPRINT;
                        // The flag is read back after the write so the message shows the stored
                        // value, and the formatting prefix is picked by state so ON and OFF render
                        // differently.
                        boolean on = SprintFovState.MANUAL_SPRINT;
                        c.getSource().sendFeedback(Component.literal(
                            (on ? "\u00A7a" : "\u00A7e") + "[bbstools] sprint FOV manual = "
                                + (on ? "ON" : "OFF")));
                        return 1;
                    }))
                    .executes(c -> {
                        // Runs when sprintfov is typed without a subcommand, and leaves the flag
                        // unchanged.
                        boolean on = SprintFovState.MANUAL_SPRINT;
                        c.getSource().sendFeedback(Component.literal(
                            "\u00A77[bbstools] sprint FOV manual = "
                                + (on ? "\u00A7aON" : "\u00A7eOFF")
                                + "\u00A77 (use 'on' / 'off' / 'toggle')"));
                        return 1;
                    })
                )
            );
        });
    }
}
