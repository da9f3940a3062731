/*
 * Lets callers switch off GUI acceleration of an optional rendering mod around their own GUI
 * drawing, without a compile-time dependency on it. The first call to any public method runs
 * resolve, which looks up the four static no-argument methods once. push invokes both disable
 * methods and pop invokes both reset methods in reverse order. depth counts pushes whose calls
 * succeeded, so a pop without a matching push does nothing.
 */
package braridor.bbs_mod.compat;

import java.lang.reflect.Method;

/**
 * Compatibility: Accelerated Rendering.
 * <p>
 * Schaltet per Reflection (ohne Compile-Abhaengigkeit) die GUI-Beschleunigung
 * von {@code AcceleratedEntityRenderingFeature} und
 * {@code AcceleratedItemRenderingFeature} ab ({@code dontAccelerateInGui()})
 * und danach wieder zurueck ({@code resetGuiAcceleration()}). Ist der Mod
 * nicht vorhanden, passiert nichts. {@code depth} zaehlt die verschachtelten
 * {@link #push()}-Aufrufe.
 */
public final class AccelGuiGuard
{
    private static final String ENTITY_FEATURE = "com.github.argon4w.acceleratedrendering.features.entities.AcceleratedEntityRenderingFeature";
    private static final String ITEM_FEATURE = "com.github.argon4w.acceleratedrendering.features.items.AcceleratedItemRenderingFeature";

    /**
     * Handles are filled by resolve and used only while available is true.
     */
    private static Method entityOff;
    private static Method entityReset;
    private static Method itemOff;
    private static Method itemReset;
    private static boolean resolved;
    private static boolean available;
    private static int depth;

    private AccelGuiGuard()
    {}

    private static synchronized void resolve()
    {
        if (resolved)
        {
            return;
        }

        // Set before the lookup so a failed lookup runs only once and is not retried on later
        // calls.
        resolved = true;

        try
        {
            // Throws when the mod is absent. Any Throwable, including linkage errors, leaves
            // available false.
            Class<?> entity = Class.forName(ENTITY_FEATURE);
            Class<?> item = Class.forName(ITEM_FEATURE);

            entityOff = entity.getMethod("dontAccelerateInGui");
            entityReset = entity.getMethod("resetGuiAcceleration");
            itemOff = item.getMethod("dontAccelerateInGui");
            itemReset = item.getMethod("resetGuiAcceleration");
            // Reached only when both classes and all four methods were found.
            available = true;
        }
        catch (Throwable e)
        {
            available = false;
        }
    }

    public static boolean isAvailable()
    {
        resolve();

        return available;
    }

    public static void push()
    {
        resolve();

        if (!available)
        {
            return;
        }

        try
        {
            entityOff.invoke(null);
            itemOff.invoke(null);

            // Incremented only after both calls succeeded, so a failing push is never balanced by
            // a pop.
            depth++;
        }
        catch (Throwable ignored)
        {}
    }

    public static void pop()
    {
        resolve();

        // An extra pop, or one after a failed push, is ignored because depth never goes below
        // zero.
        if (!available || depth <= 0)
        {
            return;
        }

        try
        {
            // Resets the features in the reverse order of push.
            itemReset.invoke(null);
            entityReset.invoke(null);
            
            depth--;
        }
        catch (Throwable ignored)
        {}
    }
}
