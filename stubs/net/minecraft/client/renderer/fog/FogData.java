// Stand-in for the game's fog distances of a frame (host; not rebuilt).
package net.minecraft.client.renderer.fog;

public class FogData
{
    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
}
