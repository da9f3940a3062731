// Stand-in for the game's environment attribute (a value that depends on where it is read; host; not rebuilt).
package net.minecraft.world.attribute;

public class EnvironmentAttribute<Value>
{
    private final Value defaultValue;

    public EnvironmentAttribute(Value defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public Value defaultValue()
    {
        return this.defaultValue;
    }
}
