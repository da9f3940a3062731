// Stand-in for the game's vanilla sound events (host; not rebuilt).
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Registers only six vanilla sound events, under the default namespace, as the class loads.
 */
public final class SoundEvents
{
    public static final SoundEvent STONE_BREAK = register("block.stone.break");
    public static final SoundEvent STONE_STEP = register("block.stone.step");
    public static final SoundEvent LAVA_POP = register("block.lava.pop");
    public static final SoundEvent GENERIC_EXPLODE = register("entity.generic.explode");
    public static final SoundEvent GENERIC_SPLASH = register("entity.generic.splash");
    public static final SoundEvent FIRECHARGE_USE = register("item.firecharge.use");

    private SoundEvents()
    {}

    private static SoundEvent register(String name)
    {
        Identifier id = Identifier.withDefaultNamespace(name);

        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, new SoundEvent(id));
    }
}
