package com.norraria.bbstools.client.fracture;

/**
 * Thread-local, dispatch-scoped override for the fracture mask.
 */
public final class PhysicsMaskOverride
{
    /**
     * One value per thread, so an override set on one thread is never seen by another.
     */
    private static final ThreadLocal<Byte> CURRENT = new ThreadLocal<>();

    private PhysicsMaskOverride() {}

    /** Read the dispatch-scoped mask override. Returns null when none is set. */
    public static Byte get()
    {
        return CURRENT.get();
    }

    /** Install a dispatch-scoped override. Pass null to clear. */
    public static void set(Byte mask)
    {
        // Null is removed rather than stored, so the thread's entry is dropped and get() returns
        // null.
        if (mask == null) CURRENT.remove();
        else CURRENT.set(mask);
    }

    /**
     * Run {@code action} with {@code mask} as the active override, then
     * restore the previous value in a finally block (so nested calls
     * compose). This is the safe entry point.
     */
    public static void with(byte mask, Runnable action)
    {
        Byte prev = CURRENT.get();
        CURRENT.set(mask);
        try
        {
            action.run();
        }
        finally
        {
            // The prior state is restored exactly, either absent or the old value, so an outer
            // with() sees its own mask again.
            if (prev == null) CURRENT.remove();
            else CURRENT.set(prev);
        }
    }
}
