// Stand-in for the game's operator-level permissions (host; not rebuilt).
package net.minecraft.server.permissions;

public final class LevelBasedPermissionSet implements PermissionSet
{
    public static final LevelBasedPermissionSet NO_PERMISSIONS = new LevelBasedPermissionSet(0);
    /** Every permission, as an owner (operator level 4) has. */
    public static final LevelBasedPermissionSet ALL = new LevelBasedPermissionSet(4);

    private final int level;

    private LevelBasedPermissionSet(int level)
    {
        this.level = level;
    }

    @Override
    public boolean hasLevel(int level)
    {
        return this.level >= level;
    }

    @Override
    public String toString()
    {
        return "LevelBasedPermissionSet[" + this.level + "]";
    }
}
