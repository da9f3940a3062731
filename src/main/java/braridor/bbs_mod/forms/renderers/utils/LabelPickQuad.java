/*
 * Draws a label's pickable area as one solid rectangle in the pick target, coloured from the
 * context's pick index. The context colour is blended with the form colours first, and labels
 * ending below 0.1 alpha are skipped. The text lines are then measured to size the rectangle,
 * which is shifted by the anchors and padded by the offset. It is drawn immediately in triangle
 * topology into the pick target and its depth buffer.
 */
package braridor.bbs_mod.forms.renderers.utils;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.List;

import braridor.bbs_mod.client.FormPipelines;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.graphics.Draw;
import braridor.bbs_mod.graphics.PickZiel;
import braridor.bbs_mod.graphics.SofortZeichner;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.utils.StringUtils;
import braridor.bbs_mod.utils.colors.Color;

import net.minecraft.client.gui.Font;

/* Zeichnet das Auswahlrechteck einer Beschriftung in der Pickfarbe ins Pickziel. */
public final class LabelPickQuad
{
    private LabelPickQuad()
    {}

    public static void render(LabelForm form, FormRenderingContext context, Font font)
    {
        /* Fast unsichtbare Beschriftungen werden nicht pickbar gemacht */
        Color color = new Color().set(context.color, true);

        FormColorBlend.blend(color, form.color.get(), form.additiveColor.get());

        if (color.a < 0.1F)
        {
            return;
        }

        String content = StringUtils.processColoredText(form.text.get());
        // A max of 10 or less keeps the text on one line. Larger values wrap it to that width.
        List<String> lines = form.max.get() <= 10 ? List.of(content) : FontRenderer.wrap(font, content, form.max.get());
        int width = 1;

        for (String line : lines)
        {
            width = Math.max(width, font.width(line) - 1);
        }

        // One line is lineHeight minus 2 tall, and each further line adds lineHeight plus 3. With
        // lineHeight 9 and three lines: 7 + 2 * 12 = 31.
        int height = Math.max(1, font.lineHeight - 2 + Math.max(0, lines.size() - 1) * (font.lineHeight + 3));
        // The anchors shift the rectangle so its anchor point sits at the origin, e.g. width 34
        // and anchorX 0.5 give x = -17.
        int x = (int) (-width * form.anchorX.get());
        int y = (int) (-height * form.anchorY.get());
        // Negative offsets are clamped to zero, so the pick area never becomes smaller than the
        // text.
        float margin = Math.max(0F, form.offset.get());
        int index = context.getPickingIndex();
        /* Die Pickkennung wird byteweise auf Rot, Gruen und Blau verteilt */
        float r = (index & 0xFF) / 255F;
        float g = ((index >> 8) & 0xFF) / 255F;
        float b = ((index >> 16) & 0xFF) / 255F;

        try (ByteBufferBuilder memory = new ByteBufferBuilder(96))
        {
            BufferBuilder vertices = SofortZeichner.beginnen(memory, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            Draw.fillQuad(vertices, context.stack,
                x - margin, y - margin, 0F, x + width + margin, y - margin, 0F,
                x + width + margin, y + height + margin, 0F, x - margin, y + height + margin, 0F,
                r, g, b, 1F
            );

            // Alpha is written as 1 regardless of the label's own alpha. The 96-byte buffer is
            // closed by try-with-resources after the draw.
            SofortZeichner.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, false, true, false), vertices.buildOrThrow(),
                RenderSystem.getModelViewMatrixCopy(), null, null, PickZiel.pflicht(), PickZiel.tiefe());
        }
    }
}
