// Stand-in for the game's server-side player (host; not rebuilt).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource
{
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    /** The player's network connection; null until one is set. */
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation)
    {
        // The client information argument goes unused in this stub; the game's player applies it
        // as its options.
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer getServer()
    {
        return this.server;
    }

    @Override
    public ServerLevel level()
    {
        return (ServerLevel) super.level();
    }

    /** Switches the game mode; false when the player is already in it. */
    public boolean setGameMode(GameType gameType)
    {
        // Only the stored mode changes here; the game's player also updates its abilities and
        // tells its client and the player list.
        return this.gameMode.changeGameModeForPlayer(gameType);
    }

    public PermissionSet permissions()
    {
        // Any operator gets every permission here, while the game grants only the operator's own
        // permission level.
        return this.server.getPlayerList().isOp(this.getGameProfile()) ? LevelBasedPermissionSet.ALL : LevelBasedPermissionSet.NO_PERMISSIONS;
    }

    /** The command source for commands this player types: its position, rotation, level and permissions. */
    public CommandSourceStack createCommandSourceStack()
    {
        return new CommandSourceStack(this, this.position(), this.getRotationVector(), this.level(), this.permissions(),
            this.getName().getString(), this.getDisplayName(), this.server, this);
    }

    /** Sends the message to the player's client: its chat, or the action bar when overlay is set. */
    public void sendSystemMessage(Component message, boolean overlay)
    {
        if (this.connection != null)
        {
            this.connection.send(new ClientboundSystemChatPacket(message, overlay));
        }
    }

    @Override
    public void sendSystemMessage(Component message)
    {
        this.sendSystemMessage(message, false);
    }

    @Override
    public void sendOverlayMessage(Component message)
    {
        this.sendSystemMessage(message, true);
    }

    @Override
    public void teleportTo(double x, double y, double z)
    {
        super.teleportTo(x, y, z);
        this.sendPosition();
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera)
    {
        boolean moved = super.teleportTo(level, x, y, z, relatives, yRot, xRot, setCamera);

        if (moved)
        {
            this.sendPosition();
        }

        return moved;
    }

    private void sendPosition()
    {
        if (this.connection != null)
        {
            this.connection.send(new ClientboundPlayerPositionPacket(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot()));
        }
    }
}
