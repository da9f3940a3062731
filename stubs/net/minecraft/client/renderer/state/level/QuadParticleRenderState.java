// Stand-in for the game's render state of a group of quad particles (host; not rebuilt).
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState
{}
