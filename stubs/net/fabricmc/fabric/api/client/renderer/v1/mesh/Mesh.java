// Stand-in for Fabric's immutable mesh (host; not rebuilt).
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface Mesh extends MeshView
{
}
