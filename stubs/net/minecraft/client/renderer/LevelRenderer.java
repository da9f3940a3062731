// Stand-in for the game's world renderer (host; not rebuilt): the stand-in draws no world.
package net.minecraft.client.renderer;

public class LevelRenderer
{}
