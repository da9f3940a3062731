// Stand-in for the game's editable chat text (host; not rebuilt).
package net.minecraft.network.chat;

public class MutableComponent implements Component
{
    private final String text;

    MutableComponent(String text)
    {
        this.text = text;
    }

    @Override
    public String getString()
    {
        return this.text;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof MutableComponent other && this.text.equals(other.text);
    }

    @Override
    public int hashCode()
    {
        return this.text.hashCode();
    }

    /**
     * Bare text here; the game's component prints its content and style.
     */
    @Override
    public String toString()
    {
        return this.text;
    }
}
