/*
 * Lets an entity supply the permission set used for commands run as it.
 */
package braridor.bbs_mod.utils;

import net.minecraft.server.permissions.PermissionSet;

public interface IPermissionSource
{
    PermissionSet getCommandPermissions();
}
