// Stand-in for the game's gizmo primitives (host; not rebuilt).
package net.minecraft.client.renderer.gizmos;

public class DrawableGizmoPrimitives
{
    /** One batch of primitives. */
    public static class Group
    {}
}
