/*
 * Lays out a label form's text in font pixels and draws it in the level. render3D wraps and
 * measures the lines, shifts the block by the anchor fractions and scales it down to blocks. In a
 * picking pass, the pick quad and the glyphs go out under the stencil index. Otherwise, the card
 * is drawn at once and the lines are submitted to the form collector, each only in the phase
 * WorldLabelPhases allows.
 */
package braridor.bbs_mod.forms.renderers;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import braridor.bbs_mod.client.FormPipelines;
import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.forms.renderers.utils.FormColorBlend;
import braridor.bbs_mod.forms.renderers.utils.LabelPickQuad;
import braridor.bbs_mod.forms.renderers.utils.WorldLabelPhases;
import braridor.bbs_mod.graphics.Draw;
import braridor.bbs_mod.graphics.SofortZeichner;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.utils.StringUtils;
import braridor.bbs_mod.utils.colors.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws a label form: its text lines on a card of the background colour, laid out as
 * {@link LabelPickQuad} picks them; in a picking pass the card and the glyphs in the pick colour.
 */
public class LabelFormRenderer extends FormRenderer<LabelForm>
{
    /** Blocks per text pixel (Y turned down, as text is laid out). */
    private static final float SKALA = 1F / 40F;

    public LabelFormRenderer(LabelForm form)
    {
        super(form);
    }

    @Override
    protected void render3D(FormRenderingContext context)
    {
        Font font = Minecraft.getInstance().font;
        PoseStack stack = context.stack;
        String content = StringUtils.processColoredText(this.form.text.get());
        // A max of 10 or less keeps the whole text on one line; larger values wrap it at that
        // width.
        List<String> lines = this.form.max.get() <= 10 ? List.of(content) : FontRenderer.wrap(font, content, this.form.max.get());
        int width = 1;

        for (String line : lines)
        {
            // Width starts at 1, so empty text still gives a block one pixel wide.
            width = Math.max(width, font.width(line) - 1);
        }

        int zeile = font.lineHeight + 3;
        // Lines are lineHeight + 3 apart and the last one counts lineHeight - 2; e.g. lineHeight 9
        // with 3 lines gives 7 + 2 * 12 = 31.
        int height = Math.max(1, font.lineHeight - 2 + (lines.size() - 1) * zeile);
        // The anchor fractions shift the block so that the anchor point sits at the origin; e.g.
        // anchorX 0.5 on a width of 40 gives x = -20.
        int x = (int) (-width * this.form.anchorX.get());
        int y = (int) (-height * this.form.anchorY.get());
        Color color = new Color().set(context.color, true);

        FormColorBlend.blend(color, this.form.color.get(), this.form.additiveColor.get());
        stack.pushPose();

        if (this.form.billboard.get())
        {
            WorldLabelPhases.billboard(context);
        }

        // The negative Y turns the layout's downward Y into the level's upward axis.
        stack.scale(SKALA, -SKALA, SKALA);

        if (context.isPicking())
        {
            LabelPickQuad.render(this.form, context, font);

            for (int i = 0; i < lines.size(); i++)
            {
                TexturedFormPicking.text(context, FormattedCharSequence.forward(lines.get(i), Style.EMPTY), x, y + i * zeile, color.getARGBColor());
            }

            context.stencilMap.addPicking(this.form, "");
        }
        else
        {
            Color card = this.form.background.get();
            float margin = Math.max(0F, this.form.offset.get());

            // The card is drawn only in the phase that allows the background and only when its
            // alpha is above zero; the margin widens it on each side.
            if (WorldLabelPhases.background(context) && card.a > 0F)
            {
                this.card(stack, x - margin, y - margin, x + width + margin, y + height + margin, card);
            }

            // The phase check is part of the loop condition, so no line is submitted outside the
            // text phase.
            for (int i = 0; WorldLabelPhases.text(context) && i < lines.size(); i++)
            {
                FormSammler.pflicht().submitText(stack, x, y + i * zeile, FormattedCharSequence.forward(lines.get(i), Style.EMPTY), false, Font.DisplayMode.NORMAL, context.light, color.getARGBColor(), 0, 0);
            }
        }

        stack.popPose();
    }

    /** The card, a little behind the text (away from the side it is read from, +Z), so the text stays in front. */
    private void card(PoseStack stack, float x1, float y1, float x2, float y2, Color color)
    {
        try (ByteBufferBuilder memory = new ByteBufferBuilder(96))
        {
            BufferBuilder builder = SofortZeichner.beginnen(memory, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            // All four corners sit at z = -0.1, behind the glyphs at z = 0.
            Draw.fillQuad(builder, stack, x1, y1, -0.1F, x2, y1, -0.1F, x2, y2, -0.1F, x1, y2, -0.1F, color.r, color.g, color.b, color.a);
            SofortZeichner.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, true, false), builder.buildOrThrow(), RenderSystem.getModelViewMatrixCopy(), null, null);
        }
    }
}
