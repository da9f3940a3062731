package com.norraria.bbstools.client.ui.chrome;

import com.norraria.bbstools.client.ui.anim.BBSToolsAnim;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * Glyph-only icon-rail navigator.
 *
 * <p>Each entry is a clickable cell with a pixel-drawn icon glyph — no textual
 * labels on the resting state. Hovering reveals a tooltip bubble with the page
 * name. The active page gets a sliding accent underline (a Tween that lerps
 * between cells).
 *
 * <p>Clicking a cell passes the page id to the {@link #onSelect} callback.
 */
public class BBSToolsPageNavigator extends UIElement
{
    public static final int HEIGHT = 22;

    /** Total width of a single navigator cell (icon-only). */
    private static final int ENTRY_W = 28;
    private static final int ICON_SIZE = 14;

    /** Thickness of the active-page underline. */
    private static final int UNDERLINE_PX = 2;

    private final List<Page> pages = new ArrayList<>();

    private int activeIndex = -1;
    private Consumer<String> onSelect;

    /** Underline position tween — eased cell-to-cell on switch. */
    private final BBSToolsAnim.Tween underlinePos = new BBSToolsAnim.Tween(0f);

    /* Monotonic ns timestamp used to compute dt for the underline tween. */
    private long lastFrameNanos;

    /* ---------- models ---------- */

    private static final class Page
    {
        final String id;
        final String label;
        final int accent;

        Page(String id, String label, int accent)
        {
            this.id = id;
            this.label = label;
            this.accent = accent;
        }
    }

    public BBSToolsPageNavigator()
    {
        super();
    }

    public BBSToolsPageNavigator onSelect(Consumer<String> cb)
    {
        this.onSelect = cb;
        return this;
    }

    public BBSToolsPageNavigator addPage(String id, String label, int accent)
    {
        this.pages.add(new Page(id, label, accent));

        // The first page added becomes active, so the underline shows without a setActive call.
        if (this.activeIndex < 0)
        {
            this.activeIndex = 0;
        }

        return this;
    }

    public BBSToolsPageNavigator setActive(String id)
    {
        for (int i = 0; i < this.pages.size(); i++)
        {
            // A page added with a null id throws here. A null or unknown argument just leaves the
            // active page unchanged and does not call onSelect.
            if (this.pages.get(i).id.equals(id))
            {
                this.activeIndex = i;

                return this;
            }
        }

        return this;
    }

    public String activeId()
    {
        if (this.activeIndex < 0 || this.activeIndex >= this.pages.size())
        {
            // Null only while no pages have been added.
            return null;
        }

        return this.pages.get(this.activeIndex).id;
    }

    @Override
    public boolean subMouseClicked(UIContext context)
    {
        if (this.area.isInside(context.mouseX, context.mouseY) && context.mouseButton == 0)
        {
            int hit = this.entryAt(context.mouseX, context.mouseY);

            if (hit >= 0)
            {
                // Clicking the already active cell still calls onSelect.
                this.activeIndex = hit;

                if (this.onSelect != null)
                {
                    this.onSelect.accept(this.pages.get(hit).id);
                }

                return true;
            }

            return super.subMouseClicked(context);
        }

        return super.subMouseClicked(context);
    }

    private int entryAt(int mouseX, int mouseY)
    {
        int y = this.area.y;

        // Hit-testing uses the fixed HEIGHT, not the area's height.
        if (mouseY < y || mouseY >= y + HEIGHT)
        {
            return -1;
        }

        int x = this.area.x;
        int rel = mouseX - x;

        // Cells run from area.x regardless of area.w; with 3 pages the hit zone is 84 px, and rel
        // 60 maps to 60/28 = 2.
        if (rel < 0 || rel >= this.pages.size() * ENTRY_W)
        {
            return -1;
        }

        return rel / ENTRY_W;
    }

    @Override
    public void render(UIContext context)
    {
        int x = this.area.x;
        int y = this.area.y;
        int w = this.area.w;
        int y2 = y + HEIGHT;

        /* panel fill */
        context.batcher.box(x, y, x + w, y2, 0xFF181A1D);

        /* hairline above and at the bottom */
        context.batcher.box(x, y, x + w, y + 1, 0xFF3D424A);
        context.batcher.box(x, y2 - 1, x + w, y2, 0xFF2E3137);

        /* per-entry hover highlight + glyph paint */
        int hoverIdx = this.entryAt(context.mouseX, context.mouseY);

        /* Underline tween — target the active index; frame delta from System.nanoTime. */
        long now = System.nanoTime();
        // On the first frame dt is 0, so the tween does not leap by an arbitrary elapsed time.
        float dt = this.lastFrameNanos == 0 ? 0f : (now - this.lastFrameNanos) / 1e9f;
        this.lastFrameNanos = now;

        if (this.activeIndex >= 0)
        {
            // The tween works in cell units (the index); it is scaled by ENTRY_W only when drawn.
            this.underlinePos.tick(this.activeIndex, dt);
        }

        Page activePage = (this.activeIndex >= 0 && this.activeIndex < this.pages.size())
            ? this.pages.get(this.activeIndex) : null;

        for (int i = 0; i < this.pages.size(); i++)
        {
            Page p = this.pages.get(i);
            int cursor = x + i * ENTRY_W;
            boolean hover = (i == hoverIdx);
            boolean active = (i == this.activeIndex);

            // The active cell gets no hover background; its accent colour already marks it.
            if (hover && !active)
            {
                context.batcher.box(cursor, y + 1, cursor + ENTRY_W, y2 - 1, 0xFF2E333A);
            }

            /* icon glyph - centered in the cell, brightens on hover/active. */
            int iconX = cursor + (ENTRY_W - ICON_SIZE) / 2;
            int iconY = y + (HEIGHT - ICON_SIZE) / 2;
            // Colour precedence is active accent, then hover, then resting grey.
            int iconColor = active ? p.accent : (hover ? 0xFFE2E5EA : 0xFF8A9099);

            drawPageIcon(context, iconX, iconY, p.id, iconColor);
        }

        /* Sliding underline in the active page's accent colour.
         * Rendered from the Tween-smoothed underlinePos so the line glides
         * cell-to-cell instead of snapping. Skipped until a page becomes active. */
        if (activePage != null)
        {
            int uy = y2 - UNDERLINE_PX;
            // The underline is inset 4 px on each side, so it is 20 px wide; a tween value of 1.5
            // puts it from x+46 to x+66.
            int underlineX = x + Math.round(this.underlinePos.value * ENTRY_W);
            context.batcher.box(underlineX + 4, uy, underlineX + ENTRY_W - 4, uy + UNDERLINE_PX, activePage.accent);
        }

        /* hover tooltip — text appears only on hover, never on resting state */
        if (hoverIdx >= 0)
        {
            Page hp = this.pages.get(hoverIdx);
            int tipX = x + hoverIdx * ENTRY_W + ENTRY_W / 2;
            // The tooltip is drawn 14 px above the navigator, outside its own area, and its box is
            // the label width plus 8 px.
            int tipY = y - 14;
            int textW = context.batcher.getFont().getWidth(hp.label);
            int boxX = tipX - textW / 2 - 4;
            int boxY = tipY - 2;

            context.batcher.box(boxX, boxY, boxX + textW + 8, boxY + 12, 0xFF2B2F34);
            context.batcher.outline(boxX, boxY, boxX + textW + 8, boxY + 12, 0xFF2E3137);
            context.batcher.text(hp.label, tipX - textW / 2, tipY, 0xFFE2E5EA);
        }

        super.render(context);
    }

    /* ---------- glyph painter ----------
     * Minimal pixel art keyed by page id. Each glyph fits the ICON_SIZE bound.
     * Adding a new page only requires a new {@code case} below.
     */
    private static void drawPageIcon(UIContext context, int x, int y, String pageId, int color)
    {
        // Cutouts reuse the panel fill colour from render(), so the two must match for the glyphs
        // to look hollow.
        final int dark = 0xFF181A1D;

        // A switch on a null String throws NullPointerException, so every page id reaching here
        // must be non-null.
        switch (pageId)
        {
            /* Films - director slate: a clapperboard rectangle. */
            case "films":
                context.batcher.box(x + 1, y + 2, x + 13, y + 12, color);
                context.batcher.box(x + 3, y + 4, x + 11, y + 10, dark);
                context.batcher.box(x + 0, y + 3, x + 1, y + 5, color);
                context.batcher.box(x + 0, y + 9, x + 1, y + 11, color);
                context.batcher.box(x + 13, y + 3, x + 14, y + 5, color);
                context.batcher.box(x + 13, y + 9, x + 14, y + 11, color);
                break;

            /* Models - mesh cube. */
            case "models":
            // "scene" shares the models glyph.
            case "scene":
                context.batcher.box(x + 2, y + 4, x + 9, y + 11, color);
                context.batcher.box(x + 3, y + 5, x + 8, y + 10, dark);
                context.batcher.box(x + 5, y + 2, x + 12, y + 9, color);
                context.batcher.box(x + 6, y + 3, x + 11, y + 8, dark);
                context.batcher.box(x + 5, y + 5, x + 9, y + 6, color);
                context.batcher.box(x + 8, y + 5, x + 9, y + 9, color);
                break;

            /* Replays - actor silhouette. */
            case "replays":
                context.batcher.box(x + 5, y + 2, x + 9, y + 6, color);
                context.batcher.box(x + 6, y + 3, x + 8, y + 5, dark);
                context.batcher.box(x + 3, y + 7, x + 11, y + 13, color);
                context.batcher.box(x + 4, y + 8, x + 10, y + 13, dark);
                break;

            /* Particles - sparkle. */
            case "particles":
                context.batcher.box(x + 6, y + 2, x + 8, y + 12, color);
                context.batcher.box(x + 2, y + 6, x + 12, y + 8, color);
                context.batcher.box(x + 3, y + 3, x + 5, y + 5, color);
                context.batcher.box(x + 9, y + 9, x + 11, y + 11, color);
                break;

            /* Audio - speaker. */
            case "audio":
                context.batcher.box(x + 2, y + 5, x + 4, y + 9, color);
                context.batcher.box(x + 4, y + 3, x + 7, y + 11, color);
                context.batcher.box(x + 9, y + 5, x + 10, y + 9, color);
                context.batcher.box(x + 11, y + 3, x + 12, y + 11, color);
                break;

            /* Texture / Paint - brush. */
            case "texture":
            // "paint" shares the texture glyph.
            case "paint":
                context.batcher.box(x + 8, y + 2, x + 12, y + 6, color);
                context.batcher.box(x + 6, y + 4, x + 10, y + 8, color);
                context.batcher.box(x + 4, y + 6, x + 8, y + 10, color);
                context.batcher.box(x + 2, y + 9, x + 6, y + 13, color);
                break;

            /* Settings - gear. */
            case "settings":
                context.batcher.box(x + 5, y + 3, x + 9, y + 11, color);
                context.batcher.box(x + 3, y + 5, x + 11, y + 9, color);
                context.batcher.box(x + 6, y + 6, x + 8, y + 8, dark);
                break;

            /* Default - hollow square. */
            default:
                context.batcher.box(x + 3, y + 3, x + 11, y + 11, color);
                context.batcher.box(x + 4, y + 4, x + 10, y + 10, dark);
                break;
        }
    }
}
