// Stand-in for the game's living entity render state (host; not rebuilt).
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState
{}
