// Stand-in for the game's receiver of command feedback (host; not rebuilt).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource
{
    /** Discards every message. */
    CommandSource NULL = message -> {};

    void sendSystemMessage(Component message);
}
