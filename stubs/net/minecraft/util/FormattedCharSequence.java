// Stand-in for the game's styled text ready for drawing (host; not rebuilt).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence
{
    /** Hands every code point to the sink in order; false when the sink stopped the walk. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style)
    {
        return (sink) ->
        {
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)))
            {
                if (!sink.accept(i, style, text.codePointAt(i)))
                {
                    return false;
                }
            }

            return true;
        };
    }
}
