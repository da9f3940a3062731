package braridor.bbs_mod.client;

/**
 * Holds one callback to run once the current frame has been rendered.
 */
public final class ExportFrameCallbacks
{
    /**
     * Only one callback is held; scheduling again replaces one that has not run yet.
     */
    private static Runnable pending;

    public static void schedule(Runnable action)
    {
        ExportFrameCallbacks.pending = action;
    }

    public static boolean hasPending()
    {
        return ExportFrameCallbacks.pending != null;
    }

    public static void completeFrame()
    {
        Runnable action = ExportFrameCallbacks.pending;

        // Cleared before running, so the action may schedule the next callback without it being
        // wiped.
        ExportFrameCallbacks.pending = null;

        // The render targets are refilled only when a callback is waiting.
        if (action != null)
        {
            /* Update the BBS render targets before the callback reads the frame */
            BBSRendering.fuellen();
            action.run();
        }
    }

    private ExportFrameCallbacks()
    {}
}
