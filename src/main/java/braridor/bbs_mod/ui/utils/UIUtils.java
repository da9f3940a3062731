package braridor.bbs_mod.ui.utils;

/**
 * Small shared UI helpers.
 */
public final class UIUtils
{
    private UIUtils()
    {}

    /**
     * The button click feedback. The host stand-ins have no sound system, so this makes no sound.
     */
    public static void playClick()
    {}
}
