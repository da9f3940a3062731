// Stand-in for the game's cloud renderer (host; not rebuilt).
package net.minecraft.client.renderer;

public class CloudRenderer
{}
