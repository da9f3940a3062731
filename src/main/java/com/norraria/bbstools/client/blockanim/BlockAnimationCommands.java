/*
 * Registers a client-side /bbsanim command whose only subcommand, clear, wipes both animation
 * sources in BlockAnimation and confirms in chat; register has to run during client setup so the
 * callback is in place when commands are built.
 */
package com.norraria.bbstools.client.blockanim;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlockAnimationCommands
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/blockanim/cmd");

    private BlockAnimationCommands() {}

    public static void register()
    {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ra) ->
        {
            dispatcher.register(ClientCommands.literal("bbsanim")
                .then(ClientCommands.literal("clear")
                    .executes(ctx ->
                    {
                        // This empties the manual-trigger list and the film-clip capture cache, so
                        // every film clip rescans its region the next time it is sampled.
                        BlockAnimation.clear();
                        ctx.getSource().sendFeedback(
                            Component.literal("§7[BBSAnim] Cleared block animation"));
                        // Returning 1 tells Brigadier the command succeeded.
                        return 1;
                    })));
        });

        LOG.info("Registered /bbsanim command (clear)");
    }
}
