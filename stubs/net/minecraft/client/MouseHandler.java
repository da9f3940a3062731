// Stand-in for the game's mouse input handler (host; not rebuilt).
package net.minecraft.client;

public class MouseHandler
{
    /** A scroll of the mouse wheel; the stand-in's screens get their scrolls from the host's input. */
    public void onScroll(long window, double horizontal, double vertical)
    {}
}
