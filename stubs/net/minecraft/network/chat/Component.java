// Stand-in for the game's chat text (host; not rebuilt).
package net.minecraft.network.chat;

public interface Component
{
    static MutableComponent literal(String text)
    {
        return new MutableComponent(text);
    }

    /** The plain text, formatting codes included as written. */
    String getString();
}
