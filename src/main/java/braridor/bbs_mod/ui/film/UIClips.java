package braridor.bbs_mod.ui.film;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.camera.clips.ClipFactoryData;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.graphics.window.Window;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.film.clips.renderer.UIClipRenderers;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.context.UIContextMenu;
import braridor.bbs_mod.ui.utils.renderers.TimelineRulerRenderer;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.Scroll;
import braridor.bbs_mod.ui.utils.context.ContextMenuManager;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.Clips;
import braridor.bbs_mod.utils.factory.MapFactory;

import org.lwjgl.glfw.GLFW;

/**
 * The clip timeline: a tick ruler over the layers of a clip list, each clip a box from its tick
 * over its duration, the loop range and the playhead. The whole list is fitted into the width.
 *
 * A left click selects the clip under the mouse (Shift adds or removes it) and drags the selected
 * clips in time and across layers, or, at a clip's edge, resizes that clip; a click on an empty
 * spot clears the selection. The right-click menu adds clips of the factory's types and holds the
 * time actions of the selection. Delete removes, Alt+C cuts at the playhead, Ctrl+C/Ctrl+V copy
 * and paste. Every change is fenced as its own undo step through the delegate.
 */
public class UIClips extends UIElement
{
    public static final int RULER_HEIGHT = TimelineRulerRenderer.HEIGHT;
    public static final int LAYER_HEIGHT = 20;
    /** Pixels from a clip's edge where a drag resizes instead of moving. */
    private static final int EDGE = 4;

    public static final IKey KEYS_CATEGORY = UIKeys.CAMERA_EDITOR_KEYS_CLIPS_TITLE;
    public static final KeyCombo CUT = new KeyCombo("clip_cut", IKey.raw("Cut clips at the cursor"), GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_LEFT_ALT).categoryKey("camera");
    public static final KeyCombo COPY = new KeyCombo("clip_copy", IKey.raw("Copy clips"), GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_LEFT_CONTROL).categoryKey("camera");
    public static final KeyCombo PASTE = new KeyCombo("clip_paste", IKey.raw("Paste clips"), GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_LEFT_CONTROL).categoryKey("camera");

    /** Scrolls the layers (below the ruler). */
    public final Scroll vertical;
    /** The layers' part of the area (below the ruler). */
    public final Area layersArea = new Area();
    /** How many layer rows the timeline has (the top used layer and one free row above it). */
    public int layers;

    /** The loop range in ticks; none while both are equal or loopMax is 0. */
    public int loopMin;
    public int loopMax;

    private final IUIClipsDelegate delegate;
    private final Consumer<Clip> callback;
    private final List<Clip> selection = new ArrayList<>();
    private final UIClipRenderers renderers = new UIClipRenderers();

    private Clips clips;
    /** Pixels per tick. */
    private double scale = 2D;

    /* Dragging: 0 none, 1 move, 2 left edge, 3 right edge */
    private int dragMode;
    private Clip dragClip;
    private int dragTick;
    private int dragLayer;
    /** The drag's payload: the clips grabbed and each one's tick, layer and duration when grabbed. */
    private final List<int[]> grabbedData = new ArrayList<>();
    private final List<Clip> grabbedClips = new ArrayList<>();

    /** Where the context menu was opened. */
    private int menuTick;
    private int menuLayer;

    /** The copied clips, with their types. */
    private final List<MapType> copied = new ArrayList<>();

    /**
     * @param callback gets the clip a click picked, or null when a click cleared the selection
     */
    public UIClips(IUIClipsDelegate delegate, Consumer<Clip> callback)
    {
        this.delegate = delegate;
        this.callback = callback;
        this.vertical = new Scroll(this.layersArea, LAYER_HEIGHT);

        this.keys().register(Keys.DELETE, this::removeSelected).category(KEYS_CATEGORY).active(() -> this.canEdit() && !this.selection.isEmpty());
        this.keys().register(CUT, this::cut).category(KEYS_CATEGORY).active(this::canEdit);
        this.keys().register(COPY, this::copy).category(KEYS_CATEGORY).active(() -> this.canEdit() && !this.selection.isEmpty());
        this.keys().register(PASTE, this::paste).category(KEYS_CATEGORY).active(() -> this.canEdit() && !this.copied.isEmpty());
    }

    private boolean canEdit()
    {
        return this.clips != null && this.delegate.canUseKeybinds();
    }

    /* Content */

    public Clips getClips()
    {
        return this.clips;
    }

    /** Shows that clip list (or none); the selection is cleared. */
    public void setClips(Clips clips)
    {
        this.endDrag();
        this.clips = clips;
        this.selection.clear();
        this.vertical.setScroll(0);
    }

    public int getLayerHeight()
    {
        return LAYER_HEIGHT;
    }

    public UIClipRenderers getRenderers()
    {
        return this.renderers;
    }

    /** Starts the loop range at the playhead. */
    public void setLoopMin()
    {
        this.loopMin = this.delegate.getCursor();
    }

    /** Ends the loop range at the playhead. */
    public void setLoopMax()
    {
        this.loopMax = this.delegate.getCursor();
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

    private void picked()
    {
        this.callback.accept(this.selection.isEmpty() ? null : this.selection.get(this.selection.size() - 1));
    }

    /* Coordinates */

    public int toGraphX(double tick)
    {
        return this.area.x + (int) Math.round(tick * this.scale);
    }

    public int fromGraphX(int x)
    {
        return (int) Math.round((x - this.area.x) / this.scale);
    }

    public int toLayerY(int layer)
    {
        return this.layersArea.y + layer * LAYER_HEIGHT - (int) this.vertical.getScroll();
    }

    /** The layer at that height, or -1 above the first. */
    public int fromLayerY(int y)
    {
        return y < this.layersArea.y ? -1 : (y - this.layersArea.y + (int) this.vertical.getScroll()) / LAYER_HEIGHT;
    }

    /** The clip at that point, or null. */
    public Clip getClipAt(int x, int y)
    {
        if (this.clips == null || !this.layersArea.isInside(x, y))
        {
            return null;
        }

        return this.clips.getClipAt(this.fromGraphX(x), this.fromLayerY(y));
    }

    /** Fits the clips (at least 200 ticks) into the width and sizes the layer scroll. */
    private void fit()
    {
        this.layersArea.set(this.area.x, this.area.y + RULER_HEIGHT, this.area.w, Math.max(0, this.area.h - RULER_HEIGHT));

        int duration = this.clips == null ? 0 : this.clips.calculateDuration();

        duration = Math.max(duration, Math.max(this.delegate.getCursor(), this.loopMax));

        if (this.dragMode == 0)
        {
            this.scale = Math.max(1, this.area.w - 10) / (double) Math.max(200, duration + 20);
        }

        this.layers = this.clips == null || this.clips.get().isEmpty() ? 0 : this.clips.getTopLayer() + 2;
        this.vertical.setSize(this.layers);
        this.vertical.clamp();
    }

    /* Editing */

    /** Runs the change as one undo step of its own (one change of the whole clip list). */
    private void change(Runnable change)
    {
        this.delegate.markLastUndoNoMerging();
        this.clips.preNotify();

        try
        {
            change.run();
        }
        finally
        {
            this.clips.postNotify();
        }

        this.delegate.markLastUndoNoMerging();
    }

    /** Adds a clip of that type at the tick on the layer (the lowest free one when it is taken) and picks it. */
    public Clip addClip(Link type, int tick, int layer)
    {
        MapFactory<Clip, ClipFactoryData> factory = this.clips == null ? null : this.clips.getFactory();
        Clip clip = factory == null ? null : factory.create(type);

        if (clip == null)
        {
            return null;
        }

        clip.tick.set(Math.max(0, tick));
        clip.layer.set(Math.max(0, layer));
        clip.duration.set(40);

        for (Clip other : this.clips.get())
        {
            if (other.layer.get() == clip.layer.get() && other.overlaps(clip))
            {
                clip.layer.set(this.clips.findFreeLayer(clip));

                break;
            }
        }

        this.change(() -> this.clips.addClip(clip));
        this.pickClip(clip);
        this.picked();

        return clip;
    }

    /** Removes the selected clips. */
    public void removeSelected()
    {
        if (this.clips == null || this.selection.isEmpty())
        {
            return;
        }

        List<Clip> removed = new ArrayList<>(this.selection);

        this.change(() -> removed.forEach(this.clips::remove));
        this.selection.clear();
        this.picked();
    }

    /**
     * Cuts the selected clips (or, without a selection, every clip) that the playhead crosses in
     * two at the playhead; the back parts become the selection.
     */
    public void cut()
    {
        if (this.clips == null)
        {
            return;
        }

        int cursor = this.delegate.getCursor();
        List<Clip> targets = new ArrayList<>(this.selection.isEmpty() ? this.clips.get() : this.selection);
        List<Clip> parts = new ArrayList<>();

        this.change(() ->
        {
            for (Clip clip : targets)
            {
                Clip part = clip.isInside(cursor) ? clip.breakDown(cursor - clip.tick.get()) : null;

                if (part != null)
                {
                    this.clips.addClip(part);
                    parts.add(part);
                }
            }
        });

        if (!parts.isEmpty())
        {
            this.selection.clear();
            this.selection.addAll(parts);
            this.picked();
        }
    }

    /** Moves the selected clips so that the earliest starts at the playhead. */
    public void shiftToCursor()
    {
        if (this.selection.isEmpty())
        {
            return;
        }

        int first = Integer.MAX_VALUE;

        for (Clip clip : this.selection)
        {
            first = Math.min(first, clip.tick.get());
        }

        int offset = this.delegate.getCursor() - first;

        this.change(() ->
        {
            for (Clip clip : this.selection)
            {
                this.moveTick(clip, clip.tick.get() + offset);
            }
        });
    }

    /** Makes the selected clips end at the playhead (at least one tick long). */
    public void shiftDurationToCursor()
    {
        int cursor = this.delegate.getCursor();

        this.change(() ->
        {
            for (Clip clip : this.selection)
            {
                clip.duration.set(Math.max(1, cursor - clip.tick.get()));
            }
        });
    }

    /** Turns the selected clips off, or on when all of them are off. */
    public void toggleEnabled()
    {
        boolean enable = this.selection.stream().noneMatch((clip) -> clip.enabled.get());

        this.change(() -> this.selection.forEach((clip) -> clip.enabled.set(enable)));
    }

    /** Remembers the selected clips for pasting. */
    public void copy()
    {
        if (this.clips == null || this.selection.isEmpty())
        {
            return;
        }

        this.copied.clear();

        for (Clip clip : this.selection)
        {
            Link type = this.clips.getType(clip);

            if (type != null)
            {
                MapType data = (MapType) clip.toData();

                data.putString("type", type.toString());
                this.copied.add(data);
            }
        }
    }

    /** Pastes the copied clips with the earliest at the playhead, keeping their layers and spacing. */
    public void paste()
    {
        if (this.clips == null || this.copied.isEmpty())
        {
            return;
        }

        List<Clip> pasted = new ArrayList<>();
        int first = Integer.MAX_VALUE;

        for (MapType data : this.copied)
        {
            Clip clip = this.clips.getFactory().create(Link.create(data.getString("type")));

            if (clip != null)
            {
                clip.fromData(data);
                pasted.add(clip);
                first = Math.min(first, clip.tick.get());
            }
        }

        int offset = this.delegate.getCursor() - first;

        this.change(() ->
        {
            for (Clip clip : pasted)
            {
                clip.tick.set(clip.tick.get() + offset);
                this.clips.addClip(clip);
            }
        });

        this.selection.clear();
        this.selection.addAll(pasted);
        this.picked();
    }

    /** Puts the clip's start on that tick; clips with their own keyframes keep them in place. */
    private void moveTick(Clip clip, int tick)
    {
        int to = Math.max(0, tick);

        clip.shiftLeft(to);
        clip.tick.set(to);
    }

    /* Input */

    @Override
    public UIContextMenu createContextMenu(UIContext context)
    {
        this.fit();
        this.menuTick = Math.max(0, this.fromGraphX(context.mouseX));
        this.menuLayer = Math.max(0, this.fromLayerY(context.mouseY));

        if (this.clips == null)
        {
            return null;
        }

        Clip clip = this.getClipAt(context.mouseX, context.mouseY);

        if (clip != null && !this.selection.contains(clip))
        {
            this.pickClip(clip);
            this.picked();
        }

        ContextMenuManager menu = new ContextMenuManager();

        if (this.clips.getFactory() != null)
        {
            menu.gruppe(IKey.raw("Add"));

            for (Link type : this.clips.getFactory().getKeys())
            {
                ClipFactoryData data = this.clips.getFactory().getData(type);

                /* Types of other mods keep their namespace, so the companion's apart from the editor's of the same name */
                menu.action(data == null ? Icons.ADD : data.icon, IKey.raw(type.source.equals("bbs") ? type.path : type.toString()), () -> this.addClip(type, this.menuTick, this.menuLayer));
            }
        }

        if (!this.selection.isEmpty())
        {
            menu.trenner();
            UIClipSelectionActions.add(menu, this.selection, this::cut, this::shiftToCursor, this::shiftDurationToCursor, this::toggleEnabled);
            menu.action(Icons.DUPE, IKey.raw("Copy"), this::copy);
            menu.action(Icons.REMOVE, UIKeys.GENERAL_REMOVE, this::removeSelected);
        }

        if (!this.copied.isEmpty())
        {
            menu.action(Icons.ADD, IKey.raw("Paste"), this::paste);
        }

        return menu.create();
    }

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

        if (context.mouseButton == 0 && this.layersArea.isInside(context))
        {
            Clip clip = this.getClipAt(context.mouseX, context.mouseY);

            if (clip == null)
            {
                this.selection.clear();
            }
            else if (Window.isShiftPressed())
            {
                if (!this.selection.remove(clip))
                {
                    this.selection.add(clip);
                }
            }
            else if (!this.selection.contains(clip))
            {
                this.pickClip(clip);
            }
            else
            {
                this.selection.remove(clip);
                this.selection.add(clip);
            }

            this.picked();

            if (clip != null && this.selection.contains(clip))
            {
                this.startDrag(context, clip);
            }
        }

        return true;
    }

    private void startDrag(UIContext context, Clip clip)
    {
        int x1 = this.toGraphX(clip.tick.get());
        int x2 = this.toGraphX(clip.tick.get() + clip.duration.get());

        this.dragClip = clip;
        this.dragTick = this.fromGraphX(context.mouseX);
        this.dragLayer = this.fromLayerY(context.mouseY);
        this.dragMode = x2 - x1 > EDGE * 3 && context.mouseX < x1 + EDGE ? 2 : x2 - x1 > EDGE * 3 && context.mouseX >= x2 - EDGE ? 3 : 1;
        this.grabbedData.clear();
        this.grabbedClips.clear();
        this.grabbedClips.addAll(this.selection);

        for (Clip selected : this.selection)
        {
            this.grabbedData.add(new int[] {selected.tick.get(), selected.layer.get(), selected.duration.get()});
        }

        /* The whole drag is one change of the clip list, so one undo step */
        this.delegate.markLastUndoNoMerging();
        this.clips.preNotify();
    }

    private void endDrag()
    {
        if (this.dragMode == 0)
        {
            return;
        }

        this.dragMode = 0;
        this.dragClip = null;

        if (this.clips != null)
        {
            this.clips.postNotify();
        }

        this.delegate.markLastUndoNoMerging();
    }

    private void drag(UIContext context)
    {
        if (this.dragMode == 0 || this.grabbedData.size() != this.selection.size())
        {
            return;
        }

        int ticks = this.fromGraphX(context.mouseX) - this.dragTick;

        if (this.dragMode == 1)
        {
            int layers = this.fromLayerY(Math.max(this.layersArea.y, context.mouseY)) - this.dragLayer;
            int minTick = Integer.MAX_VALUE;
            int minLayer = Integer.MAX_VALUE;

            for (int[] start : this.grabbedData)
            {
                minTick = Math.min(minTick, start[0]);
                minLayer = Math.min(minLayer, start[1]);
            }

            ticks = Math.max(ticks, -minTick);
            layers = Math.max(layers, -minLayer);

            for (int i = 0; i < this.grabbedClips.size(); i++)
            {
                Clip clip = this.grabbedClips.get(i);
                int[] start = this.grabbedData.get(i);

                if (clip.tick.get() != start[0] + ticks)
                {
                    this.moveTick(clip, start[0] + ticks);
                }

                if (clip.layer.get() != start[1] + layers)
                {
                    clip.layer.set(start[1] + layers);
                }
            }
        }
        else
        {
            int i = this.grabbedClips.indexOf(this.dragClip);

            if (i < 0)
            {
                return;
            }

            if (this.dragMode == 2)
            {
                this.dragLeftEdge(this.grabbedClips, ticks, i);
            }
            else
            {
                this.dragRightEdge(this.grabbedClips, ticks, i);
            }
        }
    }

    /** Moves the start of the i-th grabbed clip by the ticks, keeping its end (at least a tick long). */
    private void dragLeftEdge(List<Clip> clips, int ticks, int i)
    {
        int[] start = this.grabbedData.get(i);
        Clip clip = clips.get(i);
        int end = start[0] + start[2];
        int tick = Math.max(0, Math.min(end - 1, start[0] + ticks));

        if (tick != clip.tick.get())
        {
            this.moveTick(clip, tick);
            clip.duration.set(end - tick);
        }
    }

    /** Moves the end of the i-th grabbed clip by the ticks (at least a tick long). */
    private void dragRightEdge(List<Clip> clips, int ticks, int i)
    {
        int[] start = this.grabbedData.get(i);
        Clip clip = clips.get(i);
        int duration = Math.max(1, start[2] + ticks);

        if (duration != clip.duration.get())
        {
            clip.duration.set(duration);
        }
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        this.vertical.mouseReleased(context);

        if (this.dragMode != 0)
        {
            this.drag(context);
            this.endDrag();
        }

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
        this.drag(context);

        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xff1a1a1a);
        this.renderRuler(context);

        if (this.loopMin != this.loopMax && this.loopMax != 0)
        {
            context.batcher.box(this.toGraphX(Math.min(this.loopMin, this.loopMax)), this.area.y, this.toGraphX(Math.max(this.loopMin, this.loopMax)), this.area.y + RULER_HEIGHT, 0x882d8ae8);
        }

        context.batcher.clip(this.layersArea, context);

        if (this.clips != null)
        {
            Clip current = this.delegate.getClip();

            for (Clip clip : this.clips.get())
            {
                this.renderClip(context, clip, current);
            }
        }

        context.batcher.unclip(context);

        int x = this.toGraphX(this.delegate.getCursor());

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

    private void renderClip(UIContext context, Clip clip, Clip current)
    {
        int x1 = this.toGraphX(clip.tick.get());
        int x2 = Math.max(x1 + 2, this.toGraphX(clip.tick.get() + clip.duration.get()));
        int y1 = this.toLayerY(clip.layer.get()) + 1;
        int y2 = y1 + LAYER_HEIGHT - 2;

        if (y2 < this.layersArea.y || y1 >= this.layersArea.ey())
        {
            return;
        }

        this.renderers.get(clip).renderClip(context, this, clip, new Area(x1, y1, x2 - x1, y2 - y1), this.selection.contains(clip), clip == current);
    }
}
