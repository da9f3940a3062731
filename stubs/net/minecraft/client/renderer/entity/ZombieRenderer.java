// Stand-in for the game's zombie renderer (host; not rebuilt).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.zombie.Zombie;

public class ZombieRenderer extends EntityRenderer<Zombie, ZombieRenderState>
{
    private static final Identifier ZOMBIE_LOCATION = Identifier.withDefaultNamespace("textures/entity/zombie/zombie.png");

    public ZombieRenderer(EntityRendererProvider.Context context)
    {
        super(context);
    }

    @Override
    public ZombieRenderState createRenderState()
    {
        return new ZombieRenderState();
    }

    /** Copies what the frame draws from the zombie into the state; the stand-in draws nothing. */
    @Override
    public void extractRenderState(Zombie entity, ZombieRenderState state, float partialTick)
    {}

    public Identifier getTextureLocation(ZombieRenderState state)
    {
        return ZOMBIE_LOCATION;
    }
}
