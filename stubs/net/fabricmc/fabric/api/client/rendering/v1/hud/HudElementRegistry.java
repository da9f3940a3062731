// Stand-in for Fabric's HUD element registry (host; not rebuilt).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry
{
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry()
    {}

    /** Adds the element on top of the others; drawn by the game's HUD pass. */
    public static synchronized void addLast(Identifier id, HudElement element)
    {
        if (ELEMENTS.containsKey(id))
        {
            throw new IllegalArgumentException("HUD element already registered: " + id);
        }

        ELEMENTS.put(id, element);
    }
}
