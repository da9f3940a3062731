// Stand-in for the game's view frustum (host; not rebuilt).
package net.minecraft.client.renderer.culling;

public class Frustum
{}
