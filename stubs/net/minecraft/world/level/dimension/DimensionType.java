// Stand-in for the game's dimension type (host; not rebuilt).
package net.minecraft.world.level.dimension;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

public record DimensionType(Optional<Holder<WorldClock>> defaultClock)
{}
