// Stand-in for the game's per-level clock manager (host; not rebuilt): holds the total ticks of each clock.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public final class ServerClockManager
{
    private final Map<WorldClock, Long> ticks = new HashMap<>();

    public long getTotalTicks(Holder<WorldClock> clock)
    {
        return this.ticks.getOrDefault(clock.value(), 0L);
    }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks)
    {
        this.ticks.put(clock.value(), ticks);
    }
}
