// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder
{
    private final String input;
    private final int start;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start)
    {
        this.input = input;
        this.start = start;
    }

    public String getInput()
    {
        return this.input;
    }

    public int getStart()
    {
        return this.start;
    }

    /** The text typed so far for the argument being completed. */
    public String getRemaining()
    {
        return this.input.substring(this.start);
    }

    public String getRemainingLowerCase()
    {
        return this.getRemaining().toLowerCase(Locale.ROOT);
    }

    public SuggestionsBuilder suggest(String text)
    {
        if (!text.equals(this.getRemaining()))
        {
            this.result.add(text);
        }
        return this;
    }

    public Suggestions build()
    {
        return new Suggestions(this.result);
    }

    public CompletableFuture<Suggestions> buildFuture()
    {
        return CompletableFuture.completedFuture(this.build());
    }
}
