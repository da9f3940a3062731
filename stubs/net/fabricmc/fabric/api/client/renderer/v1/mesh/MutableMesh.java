// Stand-in for Fabric's mutable mesh (host; not rebuilt).
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface MutableMesh extends MeshView
{
    /** A frozen copy of the quads. */
    Mesh immutableCopy();
}
