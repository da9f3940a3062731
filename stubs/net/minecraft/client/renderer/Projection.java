// Stand-in for the game's camera projection (host; not rebuilt).
package net.minecraft.client.renderer;

public class Projection
{}
