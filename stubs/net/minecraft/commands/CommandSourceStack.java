// Stand-in for the game's command source: who runs a command, where, and with which permissions (host; not rebuilt).
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack
{
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, PermissionSet permissions,
                              String textName, Component displayName, MinecraftServer server, Entity entity)
    {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public Vec3 getPosition()
    {
        return this.worldPosition;
    }

    /** (pitch, yaw) in degrees. */
    public Vec2 getRotation()
    {
        return this.rotation;
    }

    public ServerLevel getLevel()
    {
        return this.level;
    }

    public MinecraftServer getServer()
    {
        return this.server;
    }

    public PermissionSet permissions()
    {
        return this.permissions;
    }

    public Component getDisplayName()
    {
        return this.displayName;
    }

    /** The entity running the command, or null (e.g. the console). */
    public Entity getEntity()
    {
        return this.entity;
    }

    /** The player running the command, or null when it is not a player. */
    public ServerPlayer getPlayer()
    {
        return this.entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException
    {
        if (this.entity instanceof ServerPlayer player)
        {
            return player;
        }

        throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
    }

    /** Shows the message to the source; the text is built only when it is shown. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging)
    {
        this.source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message)
    {
        this.source.sendSystemMessage(message);
    }
}
