// Stand-in for the game's collector of draw submissions (host; not rebuilt).
package net.minecraft.client.renderer;

public interface SubmitNodeCollector
{
}
