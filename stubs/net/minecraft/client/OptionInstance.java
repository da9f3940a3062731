// Stand-in for the game's single option value (host; not rebuilt).
package net.minecraft.client;

public final class OptionInstance<T>
{
    private final String key;
    private T value;

    public OptionInstance(String key, T initialValue)
    {
        this.key = key;
        this.value = initialValue;
    }

    public T get()
    {
        return this.value;
    }

    public void set(T value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return this.key + "=" + this.value;
    }
}
