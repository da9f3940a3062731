// Stand-in for the game's sky renderer (host; not rebuilt).
package net.minecraft.client.renderer;

public class SkyRenderer
{}
