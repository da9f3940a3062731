// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier;

public interface Message
{
    String getString();
}
