// Stand-in for the game's zombie render state (host; not rebuilt).
package net.minecraft.client.renderer.entity.state;

public class ZombieRenderState extends EntityRenderState
{
}
