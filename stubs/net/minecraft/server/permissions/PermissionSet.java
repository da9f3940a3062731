// Stand-in for the game's set of command permissions (host; not rebuilt).
package net.minecraft.server.permissions;

public interface PermissionSet
{
    /** True when the set grants the operator level (0 everyone, 2 game masters, 4 owners). */
    boolean hasLevel(int level);
}
