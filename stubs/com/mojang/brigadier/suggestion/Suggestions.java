// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions
{
    private final List<String> list;

    public Suggestions(List<String> list)
    {
        this.list = List.copyOf(list);
    }

    /** The suggested texts, in the order they were suggested. */
    public List<String> getList()
    {
        return this.list;
    }

    public boolean isEmpty()
    {
        return this.list.isEmpty();
    }
}
