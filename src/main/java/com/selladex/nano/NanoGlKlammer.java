/*
 * snapshots the GL state that offscreen NanoVG drawing disturbs and puts it back afterwards.
 * Taking the snapshot is not read-only: the constructor selects texture unit 0, unbinds both pixel
 * buffers and unbinds the sampler on unit 0. So sichern() must come before the drawing, and
 * zurueck() must run exactly once after it, ideally in a finally block. That way the caller gets
 * back its own buffers, its sampler and its active unit.
 */
package com.selladex.nano;

import com.mojang.blaze3d.opengl.GlStateManager;

import org.lwjgl.opengl.GL33C;

/**
 * sichert den GL-zustand vor dem NanoVG-malen (framebuffer, programm, vao, textur-einheit 0, viewport,
 * schalter, blend-funktion, pixel-buffer, sampler) und stellt ihn mit {@link #zurueck()} wieder her.
 */
final class NanoGlKlammer
{
    /**
     * draw and read framebuffer bindings are kept apart, so zurueck() can rebind each target on
     * its own even when they differ.
     */
    private final int drawFbo;
    private final int readFbo;
    private final int programm;
    private final int vao;
    /**
     * the caller's active texture unit, read before the constructor switches to unit 0, so
     * zurueck() can select it again at the end.
     */
    private final int aktiv;
    private final int tex0;
    private final int srcRgb;
    private final int dstRgb;
    private final int srcA;
    private final int dstA;
    private final int unpack;
    private final int unpackPbo;
    private final int packPbo;
    private final int sampler0;
    /**
     * viewport as x, y, width, height, filled by glGetIntegerv.
     */
    private final int[] viewport = new int[4];
    private final boolean blend;
    private final boolean cull;
    private final boolean depth;
    private final boolean stencil;
    private final boolean scissor;

    private NanoGlKlammer()
    {
        this.drawFbo = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        this.readFbo = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
        this.programm = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
        this.vao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
        this.aktiv = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
        // textur-bindung von einheit 0 lesen, dort bindet NanoVG seine texturen
        GlStateManager._activeTexture(GL33C.GL_TEXTURE0);
        this.tex0 = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, this.viewport);
        this.blend = GL33C.glIsEnabled(GL33C.GL_BLEND);
        this.cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE);
        this.depth = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST);
        this.stencil = GL33C.glIsEnabled(GL33C.GL_STENCIL_TEST);
        this.scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
        this.srcRgb = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB);
        this.dstRgb = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB);
        this.srcA = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA);
        this.dstA = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA);
        this.unpack = GL33C.glGetInteger(GL33C.GL_UNPACK_ALIGNMENT);

        // gebundene pixel-buffer loesen, damit textur-uploads aus dem client-speicher lesen
        this.unpackPbo = GL33C.glGetInteger(GL33C.GL_PIXEL_UNPACK_BUFFER_BINDING);
        this.packPbo = GL33C.glGetInteger(GL33C.GL_PIXEL_PACK_BUFFER_BINDING);
        // both buffer bindings are read before they are zeroed; zurueck() rebinds the saved ids,
        // so swapping these steps would restore 0 instead.
        GL33C.glBindBuffer(GL33C.GL_PIXEL_UNPACK_BUFFER, 0);
        GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, 0);

        // sampler auf einheit 0 loesen, damit die textur-parameter von NanoVG gelten
        this.sampler0 = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
        // GL_SAMPLER_BINDING reports the active unit, which is unit 0 at this point; that is why
        // sampler0 matches the glBindSampler(0, ...) calls here and in zurueck().
        GL33C.glBindSampler(0, 0);
    }

    /** sichert den aktuellen GL-zustand. */
    static NanoGlKlammer sichern()
    {
        return new NanoGlKlammer();
    }

    void zurueck()
    {
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, this.drawFbo);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, this.readFbo);
        GL33C.glUseProgram(this.programm);
        GL33C.glBindVertexArray(this.vao);
        // tex0 must go back onto unit 0 before the saved unit is selected again. In the other
        // order, tex0 would land on whatever unit aktiv names.
        GlStateManager._activeTexture(GL33C.GL_TEXTURE0);
        GlStateManager._bindTexture(this.tex0);
        GlStateManager._activeTexture(this.aktiv);
        GL33C.glViewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
        schalte(GL33C.GL_BLEND, this.blend);
        schalte(GL33C.GL_CULL_FACE, this.cull);
        schalte(GL33C.GL_DEPTH_TEST, this.depth);
        schalte(GL33C.GL_STENCIL_TEST, this.stencil);
        schalte(GL33C.GL_SCISSOR_TEST, this.scissor);
        // the blend factors are restored whether or not blending was enabled, because GL keeps
        // them either way.
        GL33C.glBlendFuncSeparate(this.srcRgb, this.dstRgb, this.srcA, this.dstA);
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, this.unpack);
        GL33C.glBindBuffer(GL33C.GL_PIXEL_UNPACK_BUFFER, this.unpackPbo);
        GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, this.packPbo);
        GL33C.glBindSampler(0, this.sampler0);
    }

    private static void schalte(int fach, boolean an)
    {
        if (an)
        {
            GL33C.glEnable(fach);
        }
        else GL33C.glDisable(fach);
    }
}
