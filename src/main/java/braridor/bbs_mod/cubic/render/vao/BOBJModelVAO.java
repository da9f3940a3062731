package braridor.bbs_mod.cubic.render.vao;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJHaut;
import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;

import org.joml.Matrix4f;

/**
 * A BOBJ mesh on the GPU (one vertex per triangle corner of its compiled data), skinned with its
 * armature's matrices: on the CPU, or in the vertex shader through {@link BOBJGpuSkin} when the
 * GPU can hold the matrix palette and the pipeline has a skinning variant.
 */
public class BOBJModelVAO extends ModelVAO
{
    private final BOBJLoader.CompiledData data;
    private final BOBJArmature armature;
    private final BOBJHaut.Palette palette;
    private final float[] skinnedPositions;
    private final float[] skinnedNormals;
    private final BOBJGpuSkin gpuSkin;
    private GpuBuffer skin;
    /** The position and normal streams hold a CPU skinned pose rather than the rest pose. */
    private boolean skinned;
    /** The current draw skins in the vertex shader. */
    private boolean gpu;

    public BOBJModelVAO(BOBJLoader.CompiledData data, BOBJArmature armature)
    {
        super(data.posData, data.normData, data.texData);

        this.data = data;
        this.armature = armature;
        this.palette = BOBJHaut.Palette.erstellen(armature, data.posData, data.weightData, data.boneIndexData, this.count, new BOBJHaut.Segmente());
        this.skinnedPositions = new float[data.posData.length];
        this.skinnedNormals = new float[data.normData.length];
        this.gpuSkin = BOBJGpuSkin.ENABLED && BOBJGpuSkin.supported(this.palette) ? new BOBJGpuSkin(this.palette, this.count) : null;
    }

    /**
     * Skins the mesh with the armature's current matrices (call after
     * {@link BOBJArmature#setupMatrices()}); the picking pass (stencil map set) draws the same mesh.
     */
    public void updateMesh(StencilMap stencilMap)
    {
        ModelDrawBatch.beforeMeshUpdate(this);

        if (this.gpuSkin == null)
        {
            this.skinOnCpu();

            return;
        }

        this.palette.aktualisierenMatrizen(this.armature.matrices);
        this.skin = this.gpuSkin.writePalette(this.palette, this.skin);
    }

    private void skinOnCpu()
    {
        this.palette.aktualisieren(this.armature.matrices);

        for (int i = 0; i < this.count; i++)
        {
            this.palette.vertex(this.data.posData, this.data.normData, i, this.skinnedPositions, this.skinnedNormals);
        }

        write(this.positions, this.skinnedPositions);
        write(this.normals, this.skinnedNormals);
        this.skinned = true;
    }

    @Override
    public void render(RenderPipeline pipeline, Matrix4f modelView, int color, int light, int overlay, Texture texture)
    {
        RenderPipeline gpuPipeline = this.gpuSkin == null ? null : ModelVAOPipeline.gpuVariante(pipeline);

        if (this.gpuSkin != null && gpuPipeline == null)
        {
            this.skinOnCpu();
        }
        else if (gpuPipeline != null && this.skinned)
        {
            write(this.positions, this.data.posData);
            write(this.normals, this.data.normData);
            this.skinned = false;
        }

        this.gpu = gpuPipeline != null;
        this.render(this.gpu ? gpuPipeline : pipeline, modelView, color, light, overlay, texture, this.gpu ? this.skin : null);
    }

    @Override
    public void zeichnen(RenderPass pass)
    {
        this.bind(pass);

        if (this.gpu)
        {
            this.gpuSkin.bind(pass);
        }

        pass.draw(this.count, 1, 0, 0);
    }

    @Override
    public void close()
    {
        super.close();

        if (this.gpuSkin != null)
        {
            this.gpuSkin.close();
        }

        if (this.skin != null)
        {
            this.skin.close();
        }
    }
}
