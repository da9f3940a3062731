// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S>
{
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments)
    {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource()
    {
        return this.source;
    }

    public String getInput()
    {
        return this.input;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz)
    {
        Object value = this.arguments.get(name);
        if (value == null)
        {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        if (!box(clazz).isInstance(value))
        {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return (V) value;
    }

    /**
     * Only five primitives are boxed, so asking for byte, short or char always throws here, while
     * Brigadier maps every primitive to its wrapper.
     */
    private static Class<?> box(Class<?> clazz)
    {
        if (!clazz.isPrimitive())
        {
            return clazz;
        }
        if (clazz == int.class)
        {
            return Integer.class;
        }
        if (clazz == double.class)
        {
            return Double.class;
        }
        if (clazz == float.class)
        {
            return Float.class;
        }
        if (clazz == boolean.class)
        {
            return Boolean.class;
        }
        return clazz == long.class ? Long.class : clazz;
    }
}
