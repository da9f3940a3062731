// Stand-in for the game's registry lookup (host; not rebuilt).
package net.minecraft.core;

public interface HolderLookup
{
    /** Access to the registries, passed along when data is saved or loaded. */
    interface Provider
    {
    }
}
