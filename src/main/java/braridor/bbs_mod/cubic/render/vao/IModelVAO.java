package braridor.bbs_mod.cubic.render.vao;

import com.mojang.blaze3d.systems.RenderPass;

/**
 * A model mesh on the GPU that draws itself into a render pass whose pipeline, uniforms and
 * textures are already set.
 */
public interface IModelVAO
{
    void zeichnen(RenderPass pass);
}
