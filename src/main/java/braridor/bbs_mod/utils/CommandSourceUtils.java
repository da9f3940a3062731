/*
 * Builds a command source stack that runs commands as the given entity in the given level. It uses
 * the entity's position, rotation and names, and sends output to CommandSource.NULL.
 */
package braridor.bbs_mod.utils;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceUtils
{
    public static CommandSourceStack of(Entity entity, ServerLevel level)
    {
        // Entities that implement IPermissionSource supply their own permission set. All other
        // entities get LevelBasedPermissionSet.ALL.
        final PermissionSet permissions = entity instanceof IPermissionSource source ?
        source.getCommandPermissions() : LevelBasedPermissionSet.ALL;

        return new CommandSourceStack(
            CommandSource.NULL,
            entity.position(),
            entity.getRotationVector(),
            level,
            permissions,
            entity.getPlainTextName(),
            entity.getDisplayName(),
            level.getServer(),
            entity
        );
    }
}
