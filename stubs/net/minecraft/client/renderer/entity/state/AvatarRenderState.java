// Stand-in for the game's player (avatar) render state (host; not rebuilt).
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends EntityRenderState
{
}
