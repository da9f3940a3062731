// Stand-in for the game's access to all registries (host; not rebuilt).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider
{
}
