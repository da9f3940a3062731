// Stand-in for the game's local (controlled) player (host; not rebuilt).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/**
 * Holds no input or movement code; the game's local player ticks its input and sends movement.
 */
public class LocalPlayer extends AbstractClientPlayer
{
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile)
    {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public ClientLevel level()
    {
        return (ClientLevel) super.level();
    }

    @Override
    public void sendSystemMessage(Component message)
    {
        this.minecraft.gui.getChat().addMessage(message);
    }

    @Override
    public void sendOverlayMessage(Component message)
    {
        this.minecraft.gui.setOverlayMessage(message, false);
    }
}
