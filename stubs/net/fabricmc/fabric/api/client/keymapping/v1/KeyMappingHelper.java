// Stand-in for Fabric's key mapping registration (host; not rebuilt).
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;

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

    /** The key the mapping is bound to; the stand-in has no rebinding, so its default key. */
    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping)
    {
        return mapping.getDefaultKey();
    }
}
