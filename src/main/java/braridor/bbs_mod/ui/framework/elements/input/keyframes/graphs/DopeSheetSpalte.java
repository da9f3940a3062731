/*
 * Draws the label column to the left of the dope sheet: background, title and one label per group
 * or channel row. Rows are walked recursively in the same order, and with the same
 * getElementHeight steps, as the track area, so each label lines up with its row. Group labels
 * show a tint, a keyframe count, a chevron and an eye icon, and channel labels add an axis stripe,
 * the last-sheet highlight and a formatted title. Both kinds go through label, which lays out its
 * content from both ends toward the middle.
 */
package braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeGroup;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.icons.Icon;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.ui.utils.renderers.TimelineRulerRenderer;
import braridor.bbs_mod.utils.colors.Colors;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.pose.Pose;

import org.joml.Matrix4f;

/**
 * Die Kanalspalte links im Dope Sheet: Hintergrund, Titel und die Labels
 * der Gruppen- und Kanalzeilen.
 */
final class DopeSheetSpalte
{
    private final UIKeyframeDopeSheet dope;

    DopeSheetSpalte(UIKeyframeDopeSheet dope)
    {
        this.dope = dope;
    }

    /* Rahmen */

    void render(UIContext context, BufferBuilder builder, Matrix4f matrix, List<UIKeyframeElement> elements, int offset, int y)
    {
        // Uses the whole keyframes area, with getLabelWidth as the column width.
        Area area = this.dope.keyframes.area;
        int w = this.dope.keyframes.getLabelWidth();

        context.batcher.box(area.x, area.y, area.x + w, area.ey(), 0xFF191919);
        context.batcher.box(area.x + w - 1, area.y, area.x + w, area.ey(), 0xFF0D0D0D);

        // Titel senkrecht mittig im Bereich ueber der Unterkante des Lineals
        int rulerBottom = TimelineRulerRenderer.getRulerBottom(area);

        // The title is centred vertically between area.y and the ruler's bottom edge.
        context.batcher.text("CHANNELS", area.x + 8,
            area.y + (rulerBottom - area.y - context.batcher.getFont().getHeight()) / 2, 0xFF616161);

        // Zeilen unterhalb des Lineals beschneiden
        context.batcher.clip(area.x, rulerBottom, area.x + w, area.ey(), context);

        // offset is the indentation in pixels and y the top of the first row.
        this.zeilen(context, builder, matrix, elements, offset, y);

        context.batcher.unclip(context);
    }

    /* Labels */

    private void zeilen(UIContext context, BufferBuilder builder, Matrix4f matrix, List<UIKeyframeElement> elements, int offset, int y)
    {
        Area area = this.dope.keyframes.area;
        int w = this.dope.keyframes.getLabelWidth();

        for (UIKeyframeElement element : elements)
        {
            if (element instanceof UIKeyframeSheet sheet)
            {
                // A hidden sheet draws nothing, but y still advances by its getElementHeight.
                if (this.dope.isVisible(sheet))
                {
                    this.zeile(context, area, sheet, offset, y, w);
                }
            }
            else if (element instanceof UIKeyframeGroup group)
            {
                this.gruppe(context, area, group, offset, y, w);

                if (!group.collapsed)
                {
                    // Children are indented 10 px per level and start one trackHeight below the
                    // group row.
                    this.zeilen(context, builder, matrix, group.children, offset + 10, y + (int) this.dope.trackHeight);
                }
            }

            y += this.dope.getElementHeight(element);
        }
    }

    private void gruppe(UIContext context, Area area, UIKeyframeGroup group, int offset, int y, int w)
    {
        // Anzahl der Keyframes aller direkten Kanal-Kinder
        int summe = group.children.stream()
            .filter(UIKeyframeSheet.class::isInstance)
            .mapToInt((k) -> ((UIKeyframeSheet) k).channel.getKeyframes().size())
            .sum();

        context.batcher.box(area.x, y, area.x + w, y + (int) this.dope.trackHeight, group.summary
            ? Colors.setA(-1, 0.05F)
            : group.labelFarbe != 0 ? Colors.setA(group.labelFarbe, 0.2F)
            : group.kopf ? Colors.setA(0x4772B3, 0.14F) : Colors.setA(0x7CBF6B, 0.13F));

        // klapp is null for a group without children, so no chevron is drawn; a null auge means no
        // eye icon.
        this.label(
            context, area, y, w,
            summe > 0 ? String.valueOf(summe) : group.zaehler,
            group.title.get(),
            group.children.isEmpty() ? null : !group.collapsed,
            group.auge,
            offset, true
        );
    }

    private void zeile(UIContext context, Area area, UIKeyframeSheet sheet, int offset, int y, int w)
    {
        // Farbstreifen am linken Rand fuer x-, y- und z-Kanaele
        String kern = sheet.id.contains("/") ? sheet.id.substring(sheet.id.lastIndexOf('/') + 1) : sheet.id;
        int achse = "x".equals(kern) || "vX".equals(kern) ? 0xE25A4E
            : "y".equals(kern) || "vY".equals(kern) ? 0x75B84E
            : "z".equals(kern) || "vZ".equals(kern) ? 0x4A8CD8 : 0;

        if (achse != 0)
        {
            context.batcher.box(area.x, y, area.x + 2, y + (int) this.dope.trackHeight, achse | 0xFF000000);
        }

        // Hervorhebung des zuletzt gewaehlten Kanals
        if (sheet == this.dope.lastSheet)
        {
            context.batcher.box(area.x, y, area.x + w, y + (int) this.dope.trackHeight,
                Colors.setA(0x4772B3, 0.32F));
        }

        List keys = sheet.channel.getKeyframes();
        String zaehler = String.valueOf(keys.size());

        // Bei Pose-Kanaelen zusaetzlich die Anzahl der Bones anzeigen
        if (!keys.isEmpty() && ((Keyframe) keys.get(0)).getValue() instanceof Pose pose && !pose.transforms.isEmpty())
        {
            zaehler = pose.transforms.size() + " bones \u00b7 " + zaehler;
        }

        String titel = sheet.title.get();

        // Titel von Eigenschaftskanaelen: Unterstriche zu Leerzeichen, Woerter gross beginnen
        if (sheet.property != null && !titel.isEmpty())
        {
            // Example: "fov_zoom" becomes "Fov Zoom"; empty pieces are kept, so "a__b" becomes "A
            // B".
            titel = Arrays.stream(titel.split("_"))
                .map((t) -> t.isEmpty() ? t : Character.toUpperCase(t.charAt(0)) + t.substring(1))
                .collect(Collectors.joining(" "));
        }

        // Klapp-Pfeil fuer Pose-Eltern, wenn die Zeile hoch genug ist
        boolean poseKlapp = this.dope.isPoseTabParent(sheet) && this.dope.trackHeight >= 12;

        this.label(context, area, y, w - (poseKlapp ? 14 : 0), zaehler, titel, null, null, offset + this.dope.getSheetIndent(sheet), false);

        if (poseKlapp)
        {
            this.chevron(context, area.x + w - 2 - 8 - 2, y + (int) this.dope.trackHeight / 2, this.dope.expandedPoseTabs.contains(sheet));
        }
    }

    /**
     * Zeichnet einen Klapp-Pfeil: nach unten zeigend, wenn offen, sonst nach
     * rechts.
     */
    private void chevron(UIContext context, int cx, int cy, boolean offen)
    {
        int c = 0xFF9C9C9C;

        if (offen)
        {
            // Open draws an 8 px wide triangle pointing down; closed draws one pointing right.
            context.batcher.polygon(new float[] {cx - 4, cx + 4, cx}, new float[] {cy - 2, cy - 2, cy + 3}, c);
        }
        else
        {
            context.batcher.polygon(new float[] {cx - 2, cx - 2, cx + 3}, new float[] {cy - 4, cy + 4, cy}, c);
        }
    }

    private void label(UIContext context, Area area, int y, int w, String zaehler, String titel, Boolean klapp, BooleanSupplier auge, int einzug, boolean gruppe)
    {
        // Rows entirely above or below the area are skipped.
        if (y + this.dope.trackHeight < area.y || y > area.ey())
        {
            return;
        }

        int h = (int) this.dope.trackHeight;
        // Hover needs the mouse inside the column area and within this row's vertical range.
        boolean hover = area.isInside(context) && context.mouseY >= y && context.mouseY < y + h;

        if (hover)
        {
            context.batcher.box(area.x, y, area.x + w, y + h, Colors.setA(-1, 0.05F));
        }

        int textColor = gruppe ? (hover ? 0xFFFFFFFF : Colors.setA(-1, 0.75F)) : (hover ? 0xFFE0E0E0 : 0xFF9C9C9C);
        int textX = area.x + 5 + einzug;
        FontRenderer font = context.batcher.getFont();
        int my = y + h / 2;
        int rechts = area.x + w - 2;

        // The chevron is centred 3 px right of textX and pushes the title 11 px to the right.
        if (klapp != null)
        {
            this.chevron(context, textX + 3, my, klapp);

            textX += 11;
        }

        if (auge != null)
        {
            Icon symbol = auge.getAsBoolean() ? Icons.VISIBLE : Icons.INVISIBLE;

            context.batcher.icon(symbol, 0xFF616161, rechts - 8, my, 0.5F, 0.5F);

            // The eye icon reserves 19 px at the right edge before the count is placed.
            rechts -= 19;
        }

        // A count of "0" or an empty one is not drawn; otherwise the right edge moves left by its
        // width plus a 3 px gap.
        if (!zaehler.isEmpty() && !"0".equals(zaehler))
        {
            int zb = font.getWidth(zaehler);

            context.batcher.text(zaehler, rechts - zb, my - font.getHeight() / 2, 0xFF616161);

            rechts -= zb + 3;
        }

        // The title is cut to the space left between textX and the right edge, never below 0.
        context.batcher.text(font.limitToWidth(titel, Math.max(0, rechts - textX)), textX, my - font.getHeight() / 2, textColor);
    }
}
