package braridor.bbs_mod.ui.film;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import braridor.bbs_mod.camera.clips.ClipFactoryData;
import braridor.bbs_mod.graphics.window.Window;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.Scroll;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.Clips;
import braridor.bbs_mod.utils.colors.Colors;

/**
 * The clip timeline: a tick ruler over the layers of a clip list, each clip a box from its tick
 * over its duration in the colour of its type, and the playhead. The whole list is fitted into
 * the width. A left click selects the clip under the mouse (Shift adds or removes it), a click on
 * an empty spot clears the selection; the wheel scrolls the layers.
 */
public class UIClips extends UIElement
{
    public static final int RULER_HEIGHT = 12;
    public static final int LAYER_HEIGHT = 20;

    /** Scrolls the layers (below the ruler). */
    public final Scroll vertical;

    private final Area layers = new Area();
    private final IntSupplier cursor;
    private final Consumer<Clip> callback;
    private final List<Clip> selection = new ArrayList<>();

    private Clips clips;
    /** Pixels per tick. */
    private double scale = 2D;

    /**
     * @param cursor the playhead tick
     * @param callback gets the clip a click picked, or null when a click cleared the selection
     */
    public UIClips(IntSupplier cursor, Consumer<Clip> callback)
    {
        this.cursor = cursor;
        this.callback = callback;
        this.vertical = new Scroll(this.layers, LAYER_HEIGHT);
    }

    /* Content */

    public Clips getClips()
    {
        return this.clips;
    }

    /** Shows that clip list (or none); the selection is cleared. */
    public void setClips(Clips clips)
    {
        this.clips = clips;
        this.selection.clear();
        this.vertical.setScroll(0);
    }

    public int getLayerHeight()
    {
        return LAYER_HEIGHT;
    }

    /* Selection */

    /** The selected clips, in the order they were picked. */
    public List<Clip> getSelection()
    {
        return this.selection;
    }

    public void clearSelection()
    {
        this.selection.clear();
    }

    /** Selects only that clip (none for null). */
    public void pickClip(Clip clip)
    {
        this.selection.clear();

        if (clip != null)
        {
            this.selection.add(clip);
        }
    }

    /* Coordinates */

    public int toGraphX(double tick)
    {
        return this.area.x + (int) Math.round(tick * this.scale);
    }

    public double fromGraphX(int x)
    {
        return (x - this.area.x) / this.scale;
    }

    public int toLayerY(int layer)
    {
        return this.layers.y + layer * LAYER_HEIGHT - (int) this.vertical.getScroll();
    }

    /** The layer at that height, or -1 above the first. */
    public int fromLayerY(int y)
    {
        return this.vertical.getIndex(0, y);
    }

    /** The clip at that point, or null. */
    public Clip getClipAt(int x, int y)
    {
        if (this.clips == null || !this.layers.isInside(x, y))
        {
            return null;
        }

        int layer = this.fromLayerY(y);
        double tick = this.fromGraphX(x);

        for (Clip clip : this.clips.get())
        {
            if (clip.layer.get() == layer && tick >= clip.tick.get() && tick < clip.tick.get() + clip.duration.get())
            {
                return clip;
            }
        }

        return null;
    }

    /** Fits the clips (at least 200 ticks) into the width and sizes the layer scroll. */
    private void fit()
    {
        this.layers.set(this.area.x, this.area.y + RULER_HEIGHT, this.area.w, Math.max(0, this.area.h - RULER_HEIGHT));

        int duration = this.clips == null ? 0 : this.clips.calculateDuration();

        this.scale = Math.max(1, this.area.w - 10) / (double) Math.max(200, duration + 20);
        this.vertical.setSize(this.clips == null || this.clips.get().isEmpty() ? 0 : this.clips.getTopLayer() + 1);
        this.vertical.clamp();
    }

    /* Input */

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        if (!this.area.isInside(context))
        {
            return false;
        }

        this.fit();

        if (this.vertical.mouseClicked(context))
        {
            return true;
        }

        if (context.mouseButton == 0 && this.layers.isInside(context))
        {
            Clip clip = this.getClipAt(context.mouseX, context.mouseY);
            boolean shift = Window.isShiftPressed();

            if (clip == null)
            {
                this.selection.clear();
            }
            else if (shift)
            {
                if (!this.selection.remove(clip))
                {
                    this.selection.add(clip);
                }
            }
            else
            {
                this.pickClip(clip);
            }

            this.callback.accept(this.selection.isEmpty() ? null : this.selection.get(this.selection.size() - 1));
        }

        return true;
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        this.vertical.mouseReleased(context);

        return false;
    }

    @Override
    protected boolean subMouseScrolled(UIContext context)
    {
        return this.vertical.mouseScroll(context);
    }

    /* Drawing */

    @Override
    public void render(UIContext context)
    {
        this.fit();
        this.vertical.drag(context);

        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xff1a1a1a);
        this.renderRuler(context);

        context.batcher.clip(this.layers, context);

        if (this.clips != null)
        {
            for (Clip clip : this.clips.get())
            {
                this.renderClip(context, clip);
            }
        }

        context.batcher.unclip(context);

        int x = this.toGraphX(this.cursor.getAsInt());

        if (x >= this.area.x && x < this.area.ex())
        {
            context.batcher.box(x, this.area.y, x + 1, this.area.ey(), 0xffe8862d);
        }

        this.vertical.renderScrollbar(context.batcher);

        super.render(context);
    }

    /** Marks every 1, 2, 5, 10, 20, 50 … ticks, whichever keeps the labels 40 pixels apart. */
    private void renderRuler(UIContext context)
    {
        int step = 1;

        for (int i = 0; step * this.scale < 40; i++)
        {
            step = (i % 3 == 0 ? 2 : i % 3 == 1 ? 5 : 10) * (int) Math.pow(10, i / 3);
        }

        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.y + RULER_HEIGHT, 0xff242424);

        for (int tick = 0; this.toGraphX(tick) < this.area.ex(); tick += step)
        {
            int x = this.toGraphX(tick);

            context.batcher.box(x, this.area.y + RULER_HEIGHT - 3, x + 1, this.area.y + RULER_HEIGHT, 0xff616161);
            context.batcher.text(String.valueOf(tick), x + 2, this.area.y + 2, 0xff9c9c9c);
        }
    }

    private void renderClip(UIContext context, Clip clip)
    {
        int x1 = this.toGraphX(clip.tick.get());
        int x2 = Math.max(x1 + 2, this.toGraphX(clip.tick.get() + clip.duration.get()));
        int y1 = this.toLayerY(clip.layer.get()) + 1;
        int y2 = y1 + LAYER_HEIGHT - 2;

        if (y2 < this.layers.y || y1 >= this.layers.ey())
        {
            return;
        }

        Link type = this.clips.getType(clip);
        ClipFactoryData data = type == null || this.clips.getFactory() == null ? null : this.clips.getFactory().getData(type);
        int color = 0xff000000 | (data == null ? 0x607d8b : data.color);

        if (!clip.enabled.get())
        {
            color = Colors.setA(color, 0.35F);
        }

        context.batcher.box(x1, y1, x2, y2, color);

        if (this.selection.contains(clip))
        {
            context.batcher.outline(x1, y1, x2, y2, 0xffffffff);
        }

        String title = clip.title.get().isEmpty() ? (type == null ? "" : type.path) : clip.title.get();
        String shown = context.batcher.getFont().limitToWidth(title, x2 - x1 - 6);

        context.batcher.text(shown, x1 + 3, y1 + (y2 - y1 - context.batcher.getFont().getHeight()) / 2 + 1, 0xffffffff);
    }
}
