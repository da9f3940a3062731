// Stand-in for the game's fog renderer (host; not rebuilt).
package net.minecraft.client.renderer.fog;

public class FogRenderer
{}
