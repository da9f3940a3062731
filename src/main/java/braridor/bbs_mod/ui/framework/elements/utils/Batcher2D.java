package braridor.bbs_mod.ui.framework.elements.utils;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;
import java.util.function.Supplier;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.utils.schrift.VektorSchrift;
import braridor.bbs_mod.ui.framework.elements.utils.vektor.VektorZeichner;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.icons.Icon;
import braridor.bbs_mod.ui.utils.icons.VektorIcons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

/**
 * Draws the editor UI through the game's GUI context: boxes and text directly, textured quads and
 * vector shapes as self-built GUI elements ({@link UINetz}), picture-in-picture states as they are.
 * Keeps the stack of clip rectangles (in screen coordinates) that the elements push and pop.
 */
public class Batcher2D
{
    private static final FontRenderer FONT = new FontRenderer(new Font());

    private GuiGraphicsExtractor context;
    /** Active clips, newest first. */
    private final Deque<ScreenRectangle> schnitte = new ArrayDeque<>();

    public Batcher2D(GuiGraphicsExtractor context)
    {
        this.context = context;
    }

    public GuiGraphicsExtractor getContext()
    {
        return this.context;
    }

    /** Starts a frame on a new GUI context; clips left over from the last frame are dropped. */
    public void setContext(GuiGraphicsExtractor context)
    {
        this.context = context;
        this.schnitte.clear();
    }

    /** Draws go straight to the game's GUI context, in order: nothing is held back to draw here. */
    public void flush()
    {}

    public FontRenderer getFont()
    {
        return FONT;
    }

    /* Boxes */

    /** A filled box from x1, y1 to x2, y2 in ARGB. */
    public void box(float x1, float y1, float x2, float y2, int color)
    {
        if (this.context != null)
        {
            this.context.fill((int) x1, (int) y1, (int) x2, (int) y2, color);
        }
    }

    /** A 1 pixel frame just inside x1, y1 .. x2, y2. */
    public void outline(float x1, float y1, float x2, float y2, int color)
    {
        this.outline(x1, y1, x2, y2, color, 1);
    }

    public void outline(float x1, float y1, float x2, float y2, int color, int border)
    {
        this.box(x1, y1, x2, y1 + border, color);
        this.box(x1, y2 - border, x2, y2, color);
        this.box(x1, y1 + border, x1 + border, y2 - border, color);
        this.box(x2 - border, y1 + border, x2, y2 - border, color);
    }

    /** A box with round corners (vector drawn). */
    public void rundeck(float x, float y, float w, float h, float radius, int color)
    {
        VektorZeichner.rundeck(this, x, y, w, h, radius, color);
    }

    /** A convex polygon from its corner coordinates (vector drawn). */
    public void polygon(float[] px, float[] py, int color)
    {
        VektorZeichner.polygon(this, px, py, color);
    }

    /* Text */

    public void text(String text, float x, float y)
    {
        this.text(text, x, y, 0xffffffff, false);
    }

    public void text(String text, float x, float y, int color)
    {
        this.text(text, x, y, color, false);
    }

    /** Text with its top left at x, y; drawn by the vector font while it is on. */
    public void text(String text, float x, float y, int color, boolean shadow)
    {
        if (text == null || text.isEmpty())
        {
            return;
        }

        if (VektorSchrift.zeichnet(text))
        {
            VektorSchrift.holen().zeichne(this, text, x, y, color, shadow);

            return;
        }

        if (this.context != null)
        {
            this.context.text(FONT.getRenderer(), text, (int) x, (int) y, color, shadow);
        }
    }

    /** Text turned by angle degrees around its top left corner. */
    public void text(String text, float x, float y, int color, boolean shadow, float angle)
    {
        if (this.context == null || angle == 0F)
        {
            this.text(text, x, y, color, shadow);

            return;
        }

        this.context.pose().pushMatrix();
        this.context.pose().translate(x, y);
        this.context.pose().rotate((float) Math.toRadians(angle));
        this.text(text, 0, 0, color, shadow);
        this.context.pose().popMatrix();
    }

    public void textShadow(String text, float x, float y)
    {
        this.text(text, x, y, 0xffffffff, true);
    }

    public void textShadow(String text, float x, float y, int color)
    {
        this.text(text, x, y, color, true);
    }

    /** White text on a half transparent card. */
    public void textCard(String text, float x, float y)
    {
        TextHelfer.textCard(this, text, x, y);
    }

    public void textCard(String text, float x, float y, int color, int background)
    {
        this.textCard(text, x, y, color, background, 3F);
    }

    public void textCard(String text, float x, float y, int color, int background, float offset)
    {
        TextHelfer.textCard(this, text, x, y, color, background, offset, true);
    }

    /* Icons and textures */

    public void icon(Icon icon, float x, float y)
    {
        this.icon(icon, 0xffffffff, x, y, 0F, 0F);
    }

    public void icon(Icon icon, int color, float x, float y)
    {
        this.icon(icon, color, x, y, 0F, 0F);
    }

    /**
     * The icon tinted with color, placed so that the point (ax, ay) of the icon (0..1 of its size)
     * sits at x, y. With the vector icons on, the vector sheet for the GUI scale is used.
     */
    public void icon(Icon icon, int color, float x, float y, float ax, float ay)
    {
        if (icon == null || icon.w <= 0 || icon.h <= 0)
        {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Icon bild = VektorIcons.ersetze(icon, minecraft == null ? 1 : minecraft.getWindow().getGuiScale());
        Texture texture = BBSModClient.getTextures() == null ? null : BBSModClient.getTextures().getTexture(bild.texture);

        x -= bild.w * ax;
        y -= bild.h * ay;

        this.texturedBox(texture, color, x, y, bild.w, bild.h, bild.x, bild.y, bild.x + bild.w, bild.y + bild.h, bild.textureW, bild.textureH);
    }

    /**
     * A w x h box at x, y showing the texture region u1, v1 .. u2, v2 (texture pixels of a
     * textureW x textureH texture; swapping v1 and v2 flips it), tinted with color.
     */
    public void texturedBox(Texture texture, int color, float x, float y, float w, float h, float u1, float v1, float u2, float v2, int textureW, int textureH)
    {
        if (texture == null)
        {
            return;
        }

        this.texturedBox(() -> RenderPipelines.GUI_TEXTURED, texture, color, x, y, w, h, u1, v1, u2, v2, textureW, textureH);
    }

    /** The same with another pipeline. */
    public void texturedBox(Supplier<RenderPipeline> pipeline, Texture texture, int color, float x, float y, float w, float h, float u1, float v1, float u2, float v2, int textureW, int textureH)
    {
        if (texture == null)
        {
            return;
        }

        this.texturedBox(pipeline, texture.guiSetup(), color, x, y, w, h, u1, v1, u2, v2, textureW, textureH);
    }

    public void texturedBox(Supplier<RenderPipeline> pipeline, TextureSetup texture, int color, float x, float y, float w, float h, float u1, float v1, float u2, float v2, int textureW, int textureH)
    {
        if (this.context == null || w <= 0 || h <= 0)
        {
            return;
        }

        Matrix3x2f pose = new Matrix3x2f(this.context.pose());
        float tw = Math.max(1, textureW);
        float th = Math.max(1, textureH);
        float nu1 = u1 / tw;
        float nv1 = v1 / th;
        float nu2 = u2 / tw;
        float nv2 = v2 / th;
        float x2 = x + w;
        float y2 = y + h;

        this.netz(pipeline.get(), (ecken) ->
        {
            ecken.addVertexWith2DPose(pose, x, y).setUv(nu1, nv1).setColor(color);
            ecken.addVertexWith2DPose(pose, x, y2).setUv(nu1, nv2).setColor(color);
            ecken.addVertexWith2DPose(pose, x2, y2).setUv(nu2, nv2).setColor(color);
            ecken.addVertexWith2DPose(pose, x2, y).setUv(nu2, nv1).setColor(color);
        }, texture, new ScreenRectangle((int) x, (int) y, (int) Math.ceil(w), (int) Math.ceil(h)).transformMaxBounds(pose));
    }

    /* Self-built elements */

    /** An untextured element whose vertices the consumer writes, within bounds. */
    public void netz(RenderPipeline pipeline, Consumer<VertexConsumer> ecken, ScreenRectangle bounds)
    {
        this.netz(pipeline, ecken, null, bounds);
    }

    /** An element whose vertices the consumer writes, cut by the active clip. */
    public void netz(RenderPipeline pipeline, Consumer<VertexConsumer> ecken, TextureSetup texture, ScreenRectangle bounds)
    {
        if (this.context == null)
        {
            return;
        }

        UINetz netz = new UINetz(pipeline, ecken, texture, this.aktuellerSchnitt(), bounds);

        Zeichenfuehler.vor(netz);
        this.context.submitGuiElement(netz);
    }

    /** A picture-in-picture state (drawn into its own texture by the GUI renderer). */
    public void bildImBild(PictureInPictureRenderState state)
    {
        if (this.context == null)
        {
            return;
        }

        Zeichenfuehler.vor(state);
        this.context.submitPictureInPictureRenderState(state);
    }

    /**
     * Writes a w x h quad at x, y into the vertex consumer, with the corner colours c1 (top left),
     * c2 (bottom left), c3 (bottom right) and c4 (top right).
     */
    public void fillRect(VertexConsumer builder, Matrix4f matrix, float x, float y, float w, float h, int c1, int c2, int c3, int c4)
    {
        builder.addVertex(matrix, x, y, 0F).setColor(c1);
        builder.addVertex(matrix, x, y + h, 0F).setColor(c2);
        builder.addVertex(matrix, x + w, y + h, 0F).setColor(c3);
        builder.addVertex(matrix, x + w, y, 0F).setColor(c4);
    }

    /* Clipping */

    /** The active clip in screen coordinates, or null when nothing is clipped. */
    public ScreenRectangle aktuellerSchnitt()
    {
        return this.schnitte.peek();
    }

    /**
     * Cuts what follows to the area (local coordinates of the context), within the active clip.
     * When nothing would be left, a 1x1 stand-in point is used ({@link LeererSchnitt}).
     */
    public void clip(Area area, UIContext context)
    {
        int x = context.globalX(area.x);
        int y = context.globalY(area.y);
        ScreenRectangle gewuenscht = new ScreenRectangle(x, y, Math.max(0, area.w), Math.max(0, area.h));
        ScreenRectangle vorher = this.schnitte.peek();
        ScreenRectangle schnitt = vorher == null ? gewuenscht : vorher.intersection(gewuenscht);

        if (schnitt == null || schnitt.width() <= 0 || schnitt.height() <= 0)
        {
            int sw = this.context == null ? 0 : this.context.guiWidth();
            int sh = this.context == null ? 0 : this.context.guiHeight();

            schnitt = LeererSchnitt.ersatzPunkt(this.schnitte, x, y, sw, sh);
        }

        this.schnitte.push(schnitt);

        if (this.context != null)
        {
            this.context.enableScissor(schnitt.left(), schnitt.top(), schnitt.right(), schnitt.bottom());
        }
    }

    /** Cuts what follows to the rectangle x1, y1 .. x2, y2 (local coordinates of the context). */
    public void clip(int x1, int y1, int x2, int y2, UIContext context)
    {
        this.clip(new Area(x1, y1, x2 - x1, y2 - y1), context);
    }

    /** Ends the newest clip. */
    public void unclip(UIContext context)
    {
        if (this.schnitte.poll() != null && this.context != null)
        {
            this.context.disableScissor();
        }
    }
}
