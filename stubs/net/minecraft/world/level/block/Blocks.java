// Stand-in for the game's vanilla blocks (host; not rebuilt).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Registers nine plain Blocks, without the per-block properties the game's Blocks class gives
 * each.
 */
public final class Blocks
{
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block DIRT = register("dirt");
    public static final Block COBBLESTONE = register("cobblestone");
    public static final Block GRAVEL = register("gravel");
    public static final Block IRON_BLOCK = register("iron_block");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block SHORT_GRASS = register("short_grass");
    public static final Block TALL_GRASS = register("tall_grass");

    private Blocks()
    {}

    private static Block register(String name)
    {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), new Block());
    }
}
