// Stand-in for the game's collector of save/load problems (host; not rebuilt).
package net.minecraft.util;

public interface ProblemReporter
{
    /** Drops every problem. */
    ProblemReporter DISCARDING = problem -> {};

    void report(String problem);
}
