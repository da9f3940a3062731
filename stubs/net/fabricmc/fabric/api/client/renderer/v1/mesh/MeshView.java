// Stand-in for Fabric's read-only mesh (host; not rebuilt).
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import java.util.function.Consumer;

public interface MeshView
{
    /** Number of quads. */
    int size();

    void forEach(Consumer<? super QuadView> action);
}
