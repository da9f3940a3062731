// Stand-in for Fabric's client command source (host; not rebuilt).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource
{
    /** Shows the message in the player's chat. */
    void sendFeedback(Component message);

    /** Shows the message in the player's chat as an error. */
    void sendError(Component message);

    Minecraft getClient();

    LocalPlayer getPlayer();
}
