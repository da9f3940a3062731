// Stand-in for the game's registry holder (host; not rebuilt).
package net.minecraft.core;

public interface Holder<T>
{
    T value();

    static <T> Holder<T> direct(T value)
    {
        return () -> value;
    }
}
