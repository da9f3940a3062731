// Stand-in for the game's chat box (host; not rebuilt): each message is one line on standard output.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent
{
    /** Prints the message as one line, without its § formatting codes. */
    public void addMessage(Component message)
    {
        System.out.println(stripFormatting(message.getString()));
    }

    /** Removes every "§x" code, e.g. "§aok §7(1)" becomes "ok (1)". */
    public static String stripFormatting(String text)
    {
        StringBuilder plain = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            if (c == '\u00a7')
            {
                i++;
                continue;
            }

            plain.append(c);
        }

        return plain.toString();
    }
}
