/*
 * Runs a chain of full-screen filter passes over a target's color and writes the result back into
 * it. render copies the target into the first of two private framebuffers, draws each pass with
 * the given shader from one buffer into the other and swaps them, then copies the last written
 * buffer back. Both buffers are created lazily, resized together to the target's size and kept
 * until close. All GL state the method touches is saved first in a RenderState and put back in a
 * finally block, so the caller's bindings, viewport, masks and toggles return even if a pass
 * throws.
 */
package braridor.bbs_mod.film;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;
import java.util.List;

import braridor.bbs_mod.camera.clips.misc.FilterClip;
import braridor.bbs_mod.graphics.Framebuffer;
import braridor.bbs_mod.graphics.RenderStates;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.graphics.texture.TextureFilter;
import braridor.bbs_mod.graphics.texture.TextureFormat;
import braridor.bbs_mod.graphics.texture.TextureWrap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_5944;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

@Environment(EnvType.CLIENT)
public class FilmPostProcessingRenderer
{
    /**
     * Ping-pong pair that is null until the first render and null again after close.
     */
    private Framebuffer first;
    private Framebuffer second;

    public void render(List<FilterClip.FilterPass> filters, class_276 target, class_5944 shader)
    {
        // Nothing happens for an empty list, a null shader, or a target whose field_1482 or
        // field_1481 is not positive; these are used as width and height. In that case no state is
        // saved or changed.
        if (filters.isEmpty() || shader == null || target.field_1482 <= 0 || target.field_1481 <= 0)
        {
            return;
        }

        try (MemoryStack stack = MemoryStack.stackPush())
        {
            // Captured before any change so restore brings back what the caller had. Its buffers
            // come from this stack frame and are valid only inside the try-with-resources, which
            // is why restore runs within it.
            RenderState state = new RenderState(stack);

            try
            {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0);
                this.resize(target.field_1482, target.field_1481);
                // Depth, blending, culling, scissor, stencil and sRGB conversion are switched off
                // and all color channels opened, so each pass writes its shader output unmodified
                // over the whole buffer.
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableBlend();
                RenderSystem.disableCull();
                RenderSystem.disableScissor();
                RenderSystem.colorMask(true, true, true, true);
                GL11.glDisable(GL11.GL_STENCIL_TEST);
                GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);

                // Copies the target's framebuffer field_1476 into first at equal size to give the
                // first pass its input.
                Framebuffer.blit(target.field_1476, this.first.id, target.field_1482, target.field_1481, target.field_1482, target.field_1481);

                Framebuffer source = this.first;
                Framebuffer destination = this.second;

                for (FilterClip.FilterPass filter : filters)
                {
                    // Each pass reads the source texture, writes the destination, and then the two
                    // swap. With two passes the chain runs first to second, then second to first,
                    // so the result ends in first; with one pass it ends in second.
                    destination.apply();
                    RenderSystem.setShader(() -> shader);
                    RenderSystem.setShaderTexture(0, source.getMainTexture().id);
                    // The pass's shader id, its three parameters and its strength go to the shader
                    // under the names FilterType, Parameters and Strength.
                    shader.method_34582("FilterType").method_35649(filter.type());
                    shader.method_34582("Parameters").method_1249(filter.first(), filter.second(), filter.third());
                    shader.method_34582("Strength").method_1251(filter.strength());
                    this.draw();

                    Framebuffer swap = source;
                    source = destination;
                    destination = swap;
                }

                // After the loop, source is the buffer written last, so that is what goes back to
                // the target.
                Framebuffer.blit(source.id, target.field_1476, target.field_1482, target.field_1481, target.field_1482, target.field_1481);
            }
            finally
            {
                state.restore();
            }
        }
    }

    /**
     * Creates either buffer if it is missing, then resizes both whenever the first differs from
     * the requested size. Checking only the first works because both are always created and
     * resized with the same dimensions.
     */
    private void resize(int width, int height)
    {
        if (this.first == null)
        {
            this.first = this.createFramebuffer(width, height);
        }

        if (this.second == null)
        {
            this.second = this.createFramebuffer(width, height);
        }

        if (this.first.getMainTexture().width != width || this.first.getMainTexture().height != height)
        {
            this.first.resize(width, height);
            this.second.resize(width, height);
        }
    }

    /**
     * Half-float RGBA lets values passed between steps go outside 0 to 1 with more precision than
     * 8-bit channels. Nearest filtering and clamped edges suit reading a texture of the same size
     * as the output.
     */
    private Framebuffer createFramebuffer(int width, int height)
    {
        Texture texture = new Texture();

        texture.setFormat(TextureFormat.RGBA_F16);
        texture.setFilter(TextureFilter.NEAREST);
        texture.setWrap(TextureWrap.CLAMP_TO_EDGE);
        texture.setSize(width, height);

        return new Framebuffer().deleteTextures().attach(texture);
    }

    /**
     * Draws one quad with corners from -1 to 1 and texture coordinates from 0 to 1, covering the
     * whole bound framebuffer and mapping the source texture onto it once.
     */
    private void draw()
    {
        class_287 builder = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585);

        builder.method_22912(-1F, -1F, 0F).method_22913(0F, 0F);
        builder.method_22912(1F, -1F, 0F).method_22913(1F, 0F);
        builder.method_22912(1F, 1F, 0F).method_22913(1F, 1F);
        builder.method_22912(-1F, 1F, 0F).method_22913(0F, 1F);

        class_286.method_43433(builder.method_60800());
    }

    /**
     * Frees both buffers and nulls the fields, so a later render creates new ones.
     */
    public void close()
    {
        if (this.first != null)
        {
            this.first.delete();
            this.first = null;
        }

        if (this.second != null)
        {
            this.second.delete();
            this.second = null;
        }
    }

    /**
     * Snapshot of the GL and RenderSystem state that render changes, taken at construction and
     * written back by restore.
     */
    @Environment(EnvType.CLIENT)
    private static class RenderState
    {
        private final IntBuffer viewport;
        private final IntBuffer colorMask;
        private final class_5944 shader = RenderSystem.getShader();
        private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        private final int readFramebuffer = RenderStates.getReadFramebufferBinding();
        private final int drawFramebuffer = GlStateManager.getBoundFramebuffer();
        private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        private final int shaderTexture = RenderSystem.getShaderTexture(0);
        private final int texture;
        private final int blendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        private final int blendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        private final int blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        private final int blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        private final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        private final boolean srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        /**
         * The viewport, color mask and scissor box are read into four-int buffers allocated from
         * the caller's MemoryStack.
         */
        private final IntBuffer scissorBox;

        /**
         * Field initializers run before this body, so activeTexture already holds the caller's
         * unit when unit 0 is selected here. texture then records the 2D binding of unit 0, the
         * unit render uses.
         */
        private RenderState(MemoryStack stack)
        {
            this.viewport = stack.mallocInt(4);
            this.colorMask = stack.mallocInt(4);
            this.scissorBox = stack.mallocInt(4);

            GL11.glGetIntegerv(GL11.GL_VIEWPORT, this.viewport);
            GL11.glGetIntegerv(GL11.GL_COLOR_WRITEMASK, this.colorMask);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, this.scissorBox);

            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            this.texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }

        private void restore()
        {
            // Framebuffer bindings and the viewport come back first, then the shader and program,
            // then the textures.
            RenderStates.bindReadFramebuffer(this.readFramebuffer);
            RenderStates.bindDrawFramebuffer(this.drawFramebuffer);
            RenderSystem.viewport(this.viewport.get(0), this.viewport.get(1), this.viewport.get(2), this.viewport.get(3));
            RenderSystem.setShader(() -> this.shader);
            GlStateManager._glUseProgram(this.program);
            RenderSystem.setShaderTexture(0, this.shaderTexture);
            // Unit 0's texture is rebound while unit 0 is active, and only after that is the
            // caller's active unit selected again; the reverse order would bind the texture on the
            // caller's unit.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTextureForSetup(this.texture);
            RenderSystem.activeTexture(this.activeTexture);
            RenderSystem.depthMask(this.depthMask);
            // Each saved mask entry is an int, and a nonzero value means that channel was
            // writable.
            RenderSystem.colorMask(this.colorMask.get(0) != 0, this.colorMask.get(1) != 0, this.colorMask.get(2) != 0, this.colorMask.get(3) != 0);
            RenderSystem.blendFuncSeparate(this.blendSrcRgb, this.blendDstRgb, this.blendSrcAlpha, this.blendDstAlpha);

            if (this.depth)
            {
                RenderSystem.enableDepthTest();
            }
            else
            {
                RenderSystem.disableDepthTest();
            }

            if (this.blend)
            {
                RenderSystem.enableBlend();
            }
            else
            {
                RenderSystem.disableBlend();
            }

            if (this.cull)
            {
                RenderSystem.enableCull();
            }
            else
            {
                RenderSystem.disableCull();
            }

            if (this.scissor)
            {
                // Re-enabling scissor passes the box read at capture, whose four values are x, y,
                // width and height.
                RenderSystem.enableScissor(this.scissorBox.get(0), this.scissorBox.get(1), this.scissorBox.get(2), this.scissorBox.get(3));
            }
            else
            {
                RenderSystem.disableScissor();
            }

            if (this.stencil)
            {
                GL11.glEnable(GL11.GL_STENCIL_TEST);
            }
            else
            {
                GL11.glDisable(GL11.GL_STENCIL_TEST);
            }

            if (this.srgb)
            {
                GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
            }
            else
            {
                GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            }
        }
    }
}
