// Stand-in for Fabric's registry of picture-in-picture GUI renderers (host; not rebuilt).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

public final class SpecialGuiElementRegistry
{
    private static final List<Factory> FACTORIES = new ArrayList<>();

    private SpecialGuiElementRegistry()
    {}

    /** Adds a renderer the game's GUI renderer makes for the states of its class. */
    public static synchronized void register(Factory factory)
    {
        FACTORIES.add(factory);
    }

    @FunctionalInterface
    public interface Factory
    {
        PictureInPictureRenderer<?> createSpecialRenderer(Context context);
    }

    /** What a factory gets from the GUI renderer. */
    public interface Context
    {
    }
}
