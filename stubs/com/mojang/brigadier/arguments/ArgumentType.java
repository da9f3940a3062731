// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T>
{
    /** Reads one value from the reader's cursor on, or throws with a message at the failing spot. */
    T parse(StringReader reader) throws CommandSyntaxException;
}
