// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

public class RootCommandNode<S> extends CommandNode<S>
{
    public RootCommandNode()
    {
        super(null, source -> true);
    }

    @Override
    public String getName()
    {
        return "";
    }

    @Override
    public Object parse(StringReader reader)
    {
        return null;
    }
}
