// Stand-in for the game's context for building command trees (host; not rebuilt).
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider
{
    static CommandBuildContext simple(HolderLookup.Provider registries)
    {
        return new CommandBuildContext() {};
    }
}
