// Stand-in for Fabric's read-only quad (host; not rebuilt).
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface QuadView
{
}
