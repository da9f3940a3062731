/*
 * Lays out and drives the keyframe view. It holds the time mapping (shift and zoom) used by
 * toGraphX and fromGraphX, and it recomputes graphArea from its own area and the ruler before
 * input and drawing. Clicks, releases, scrolls and drawing are passed on to its dope sheet, which
 * holds the rows; adding or clearing rows here refreshes the sheet's scroll size. Picks leave
 * through the callback, and changed is the hook called after edits, empty in this class.
 */
package braridor.bbs_mod.ui.framework.elements.input.keyframes;

import java.util.function.Consumer;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs.IUIKeyframeGraph;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs.UIKeyframeDopeSheet;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.ui.utils.renderers.TimelineRulerRenderer;
import braridor.bbs_mod.utils.keyframes.Keyframe;

import org.lwjgl.glfw.GLFW;

/**
 * The view of the keyframe channels: the label column on the left, the ruler on top and the
 * dope sheet in {@link #graphArea}. The wheel zooms the time axis, the middle mouse pans it,
 * Delete removes the selected keyframes.
 */
public class UIKeyframes extends UIElement
{
    /** The rows' part of the view (right of the labels, below the ruler). */
    public final Area graphArea = new Area();

    /**
     * Receives picks; when null, picks go nowhere.
     */
    private final Consumer<Keyframe> callback;
    private final UIKeyframeDopeSheet dopeSheet;
    private int labelWidth = 120;

    /** Tick at the left edge of the graph, and pixels per tick. */
    private double shift;
    /**
     * Pixels per tick; the wheel keeps it between 0.05 and 50.
     */
    private double zoom = 2D;

    /**
     * Middle-button pan: the mouse x and the shift at press. Shift is recomputed from these two
     * each time, not in small steps.
     */
    private boolean panning;
    private int panX;
    private double panShift;

    public UIKeyframes()
    {
        this(null);
    }

    /**
     * @param callback gets the keyframe picked in the dope sheet (null when none is)
     */
    public UIKeyframes(Consumer<Keyframe> callback)
    {
        this.callback = callback;
        this.dopeSheet = new UIKeyframeDopeSheet(this);

        this.keys().register(Keys.DELETE, this::removeSelected).inside();
        this.context((menu) ->
        {
            // The menu item appears only while some sheet has a selected keyframe.
            if (this.hasSelection())
            {
                menu.action(Icons.REMOVE, IKey.raw("Remove keyframes"), this::removeSelected).taste(Keys.DELETE);
            }
        });
    }

    private boolean hasSelection()
    {
        for (UIKeyframeSheet sheet : this.dopeSheet.getSheets())
        {
            if (!sheet.selection.isEmpty())
            {
                return true;
            }
        }

        return false;
    }

    public IUIKeyframeGraph getGraph()
    {
        return this.dopeSheet;
    }

    public UIKeyframeDopeSheet getDopeSheet()
    {
        return this.dopeSheet;
    }

    public int getLabelWidth()
    {
        return this.labelWidth;
    }

    /* Rows */

    public void addSheet(UIKeyframeSheet sheet)
    {
        this.addElement(sheet);
    }

    public void addElement(UIKeyframeElement element)
    {
        this.dopeSheet.elements.add(element);
        this.dopeSheet.updateScrollSize();
    }

    /** Removes every row. */
    public void removeAllSheets()
    {
        // Also drops the expanded pose tabs and the last sheet so no stale row stays highlighted,
        // then picks null so the editor lets go of a keyframe that may be gone.
        this.dopeSheet.elements.clear();
        this.dopeSheet.expandedPoseTabs.clear();
        this.dopeSheet.lastSheet = null;
        this.dopeSheet.updateScrollSize();
        this.pickKeyframe(null);
    }

    /** Hands the keyframe to the editor of the view (null: none picked). */
    public void pickKeyframe(Keyframe keyframe)
    {
        if (this.callback != null)
        {
            this.callback.accept(keyframe);
        }
    }

    /* Time axis */

    public int toGraphX(int tick)
    {
        return this.toGraphX((double) tick);
    }

    public int toGraphX(float tick)
    {
        return this.toGraphX((double) tick);
    }

    public int toGraphX(double tick)
    {
        // Example: shift 10, zoom 2, graphArea.x 120: tick 15 maps to 120 + round(5 × 2) = 130,
        // and fromGraphX(130) gives 15 back.
        return this.graphArea.x + (int) Math.round((tick - this.shift) * this.zoom);
    }

    public double fromGraphX(int x)
    {
        return (x - this.graphArea.x) / this.zoom + this.shift;
    }

    /** The tick a label click keys at; the film's view uses the playhead. */
    public int getCursorTick()
    {
        return 0;
    }

    /** Called after every edit of the keyframes (added, moved, removed). */
    public void changed()
    {}

    private void removeSelected()
    {
        // Only when something was removed are the pick cleared and changed called.
        if (this.dopeSheet.removeSelected())
        {
            this.pickKeyframe(null);
            this.changed();
        }
    }

    /* Layout and input */

    private void updateGraphArea()
    {
        int top = TimelineRulerRenderer.getRulerBottom(this.area);

        // Right of the label column and below the ruler; width and height are floored at 0 when
        // the view is too small.
        this.graphArea.set(this.area.x + this.labelWidth, top, Math.max(0, this.area.w - this.labelWidth), Math.max(0, this.area.ey() - top));
    }

    @Override
    public void afterResizeApplied()
    {
        this.updateGraphArea();
        this.dopeSheet.updateScrollSize();
    }

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        // Recomputed here because the area may have moved since the last frame.
        this.updateGraphArea();

        // Button 2 is the middle button; the press only records the start, and pan does the
        // moving.
        if (context.mouseButton == 2 && this.graphArea.isInside(context))
        {
            this.panning = true;
            this.panX = context.mouseX;
            this.panShift = this.shift;

            return true;
        }

        return this.dopeSheet.mouseClicked(context);
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        // Applies the final pan position before ending it; the release is never reported as
        // handled.
        this.pan(context);
        this.panning = false;
        this.dopeSheet.mouseReleased(context);

        return false;
    }

    @Override
    protected boolean subMouseScrolled(UIContext context)
    {
        if (!this.area.isInside(context))
        {
            return false;
        }

        if (this.dopeSheet.mouseScrolled(context))
        {
            return true;
        }

        // With Shift held, the wheel does not zoom.
        if (this.graphArea.isInside(context) && !context.isPressed(GLFW.GLFW_KEY_LEFT_SHIFT))
        {
            double tick = this.fromGraphX(context.mouseX);

            // Zooms around the cursor: the tick under the mouse is read first, then shift is
            // solved so that tick stays put. Example: cursor 40 px into the graph at tick 30, zoom
            // 2 becomes 2.5, shift = 30 − 40 / 2.5 = 14.
            this.zoom = Math.max(0.05D, Math.min(50D, this.zoom * (context.mouseWheel > 0 ? 1.25D : 0.8D)));
            this.shift = tick - (context.mouseX - this.graphArea.x) / this.zoom;

            return true;
        }

        return false;
    }

    private void pan(UIContext context)
    {
        if (this.panning)
        {
            // Example: dragging 20 px to the right at zoom 2 moves shift 10 ticks earlier.
            this.shift = this.panShift - (context.mouseX - this.panX) / this.zoom;
        }
    }

    @Override
    public void render(UIContext context)
    {
        this.updateGraphArea();
        // Panning follows the mouse every frame while the middle button is held; otherwise pan
        // does nothing.
        this.pan(context);

        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xFF1E1E1E);
        this.renderRuler(context);
        this.dopeSheet.render(context);

        super.render(context);
    }

    /** Tick marks and numbers above the rows. */
    private void renderRuler(UIContext context)
    {
        int top = this.area.y;
        int bottom = this.graphArea.y;
        int step = 1;

        // The step grows 1, 5, 10, 20, 40… until marks are at least 40 px apart. At zoom 2: 2, 10
        // and 20 px are too close, so the step ends at 20 (40 px).
        while (step * this.zoom < 40)
        {
            step = step == 1 ? 5 : step * 2;
        }

        context.batcher.box(this.graphArea.x, top, this.graphArea.ex(), bottom, 0xFF161616);
        context.batcher.clip(new Area(this.graphArea.x, top, this.graphArea.w, bottom - top), context);

        // First mark on a multiple of step at or before the left edge; floor handles negative
        // shifts, so shift −7 with step 5 gives −10.
        int first = (int) Math.floor(this.shift / step) * step;

        for (int tick = first; this.toGraphX(tick) <= this.graphArea.ex(); tick += step)
        {
            int x = this.toGraphX(tick);

            context.batcher.box(x, bottom - 4, x + 1, bottom, 0xFF555555);
            context.batcher.text(String.valueOf(tick), x + 2, top + 2, 0xFF888888);
        }

        context.batcher.unclip(context);
    }
}
