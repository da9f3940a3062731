// Stand-in for the game's receiver of styled code points (host; not rebuilt).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink
{
    /** Takes one code point at its index; false stops the walk. */
    boolean accept(int index, Style style, int codePoint);
}
