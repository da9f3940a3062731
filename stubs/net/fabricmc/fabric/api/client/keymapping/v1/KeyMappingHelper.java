// Stand-in for Fabric's key mapping registration (host; not rebuilt).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper
{
    private KeyMappingHelper()
    {}

    /** Adds the mapping to the game's controls and returns it. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping)
    {
        KeyMapping.register(mapping);

        return mapping;
    }
}
