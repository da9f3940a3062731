// Stand-in for the game's game rules of a level (host; not rebuilt): holds the values set.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public final class GameRules
{
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule)
    {
        return (T) this.values.getOrDefault(rule, rule.defaultValue());
    }

    public <T> void set(GameRule<T> rule, T value, MinecraftServer server)
    {
        this.values.put(rule, value);
    }
}
