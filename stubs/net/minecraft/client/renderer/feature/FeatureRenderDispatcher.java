// Stand-in for the game's drawer of collected submissions (host; not rebuilt): the geometry is written, and drawing does nothing.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;

public class FeatureRenderDispatcher implements AutoCloseable
{
    public FeatureRenderDispatcher()
    {}

    public FeatureRenderDispatcher(RenderBuffers buffers, ModelManager models, AtlasManager atlases, Font font, GameRenderState state)
    {}

    /** Has every custom geometry submission write its vertices, then forgets the submissions. */
    public void renderAllFeatures(SubmitNodeStorage storage)
    {
        for (SubmitNodeStorage.CustomGeometry geometry : storage.customGeometry())
        {
            try (ByteBufferBuilder memory = new ByteBufferBuilder(1024))
            {
                BufferBuilder builder = new BufferBuilder(memory, geometry.renderType().primitiveTopology(), geometry.renderType().format());

                geometry.renderer().render(geometry.pose(), builder);

                // The stand-in has no shaders, so the mesh is not drawn.
                MeshData mesh = builder.build();

                if (mesh != null)
                {
                    mesh.close();
                }
            }
        }

        storage.clear();
    }

    @Override
    public void close()
    {}
}
