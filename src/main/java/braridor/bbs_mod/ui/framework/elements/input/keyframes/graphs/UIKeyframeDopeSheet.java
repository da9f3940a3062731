/*
 * Draws and edits the rows of the keyframe view. elements is a tree of sheets and groups, and
 * every vertical lookup (rowAt, rowY, getElementHeight, updateScrollSize) walks it the same way:
 * one trackHeight per visible sheet and per group head, plus the children of groups that are not
 * collapsed, offset by the scroll. Selection lives in each sheet's KeyframeSelection, while
 * selected is only the last picked keyframe, which pick passes on to the view. Pressing on a
 * keyframe records every selected tick in origins, drag shifts them all by the snapped offset of
 * the grabbed one, and release sorts the touched channels between preNotify and postNotify.
 * spurZeiger gets clicks before any of this.
 */
package braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import braridor.bbs_mod.client.FormPipelines;
import braridor.bbs_mod.film.replays.PerLimbService;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.PoseTrackVisibility;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.SpurZeiger;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeGroup;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.Scroll;
import braridor.bbs_mod.utils.Pair;
import braridor.bbs_mod.utils.colors.Colors;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix4f;

import org.lwjgl.glfw.GLFW;

/**
 * The dope sheet: one row per channel (and per group), a diamond per keyframe. A click on a
 * diamond selects it (Shift adds), a click on an empty spot of a channel row adds a keyframe
 * there, dragging moves the selected keyframes (snapped by the magnet), a click on a group row
 * toggles it.
 */
public class UIKeyframeDopeSheet implements IUIKeyframeGraph
{
    /**
     * Top-level rows in drawing order; groups hold the rest.
     */
    public final UIKeyframes keyframes;
    public final List<UIKeyframeElement> elements = new ArrayList<>();
    /**
     * Pose sheets whose bone rows are shown. They are held by sheet, so the view clears this
     * together with the rows.
     */
    public final Set<UIKeyframeSheet> expandedPoseTabs = new HashSet<>();
    public float trackHeight = 16F;
    /**
     * Sheet of the last pick, tinted in its row; null when there is none.
     */
    public UIKeyframeSheet lastSheet;

    /** Draws into the camera layer rows and takes clicks and drags before the keyframes, or null. */
    public SpurZeiger spurZeiger;

    /** Extra filter of the channel search: false hides a sheet. */
    public Predicate<UIKeyframeSheet> zusatzFilter;

    private final Scroll yAxis;
    private final DopeSheetFlaeche flaeche;
    private final DopeSheetSpalte spalte;
    private final Matrix4f matrix = new Matrix4f();

    /**
     * Last picked keyframe; getSelected returns it only while its sheet still has it selected.
     */
    private Keyframe selected;
    /**
     * Set when spurZeiger took the press, so render and release keep giving it the mouse until
     * release.
     */
    private boolean zeigerZieht;

    /* Moving the selected keyframes */
    private boolean dragging;
    /**
     * Whether the current drag has changed any tick. Until it does, nothing is notified and
     * release skips the re-sort.
     */
    private boolean moved;
    private Keyframe grabbed;
    /**
     * Tick under the mouse at press; with the ticks in origins it lets every move be computed from
     * the start instead of added step by step.
     */
    private double grabTick;
    private final Map<Keyframe, Float> origins = new LinkedHashMap<>();

    public UIKeyframeDopeSheet(UIKeyframes keyframes)
    {
        this.keyframes = keyframes;
        // Scrolls over graphArea in steps of one row.
        this.yAxis = new Scroll(keyframes.graphArea, (int) this.trackHeight);
        this.flaeche = new DopeSheetFlaeche(this);
        this.spalte = new DopeSheetSpalte(this);
    }

    public DopeSheetFlaeche flaecheSchmuck()
    {
        return this.flaeche;
    }

    /* Rows */

    public float getTrackHeight()
    {
        return this.trackHeight;
    }

    /** The top of the first row (scrolled). */
    public int getDopeSheetY()
    {
        // Example: with rows 16 high and a scroll of 32, the third row starts at the top of the
        // graph.
        return this.keyframes.graphArea.y - (int) this.yAxis.getScroll();
    }

    public Scroll getYAxis()
    {
        return this.yAxis;
    }

    @Override
    public List<UIKeyframeSheet> getSheets()
    {
        List<UIKeyframeSheet> sheets = new ArrayList<>();

        // Depth-first, so sheets come in row order; sheets in collapsed groups and hidden sheets
        // are included.
        this.collect(this.elements, sheets);

        return sheets;
    }

    private void collect(List<UIKeyframeElement> elements, List<UIKeyframeSheet> sheets)
    {
        for (UIKeyframeElement element : elements)
        {
            if (element instanceof UIKeyframeSheet sheet)
            {
                sheets.add(sheet);
            }
            else if (element instanceof UIKeyframeGroup group)
            {
                this.collect(group.children, sheets);
            }
        }
    }

    @Override
    public UIKeyframeSheet getSheet(Keyframe keyframe)
    {
        for (UIKeyframeSheet sheet : this.getSheets())
        {
            // A linear search over every sheet's keyframe list on each call.
            if (sheet.channel != null && keyframe != null && sheet.channel.getKeyframes().contains(keyframe))
            {
                return sheet;
            }
        }

        return null;
    }

    /** The visible channel row at that height, or null (over a group row or below the rows). */
    public UIKeyframeSheet getSheet(int mouseY)
    {
        Object row = this.rowAt(this.elements, this.getDopeSheetY(), mouseY);

        return row instanceof UIKeyframeSheet sheet ? sheet : null;
    }

    /** The element whose own row holds mouseY, or null. */
    private UIKeyframeElement rowAt(List<UIKeyframeElement> elements, int y, int mouseY)
    {
        int h = (int) this.trackHeight;

        for (UIKeyframeElement element : elements)
        {
            // Hidden sheets take no height and are passed over. A group's own row is checked
            // before its children, which start one row lower.
            if (element instanceof UIKeyframeSheet sheet && this.isVisible(sheet) && mouseY >= y && mouseY < y + h)
            {
                return sheet;
            }

            if (element instanceof UIKeyframeGroup group)
            {
                if (mouseY >= y && mouseY < y + h)
                {
                    return group;
                }

                if (!group.collapsed)
                {
                    UIKeyframeElement found = this.rowAt(group.children, y + h, mouseY);

                    if (found != null)
                    {
                        return found;
                    }
                }
            }

            // Advances by the element's full height, so the next element's row starts below this
            // one's children.
            y += this.getElementHeight(element);
        }

        return null;
    }

    /** The top of the sheet's row, or null when it is not shown. */
    private Integer rowY(List<UIKeyframeElement> elements, int y, UIKeyframeSheet target)
    {
        for (UIKeyframeElement element : elements)
        {
            if (element == target)
            {
                // A hidden target gives null even though it was found.
                return this.isVisible(target) ? y : null;
            }

            // Collapsed groups are not searched, because their children have no row.
            if (element instanceof UIKeyframeGroup group && !group.collapsed)
            {
                Integer found = this.rowY(group.children, y + (int) this.trackHeight, target);

                if (found != null)
                {
                    return found;
                }
            }

            y += this.getElementHeight(element);
        }

        return null;
    }

    public int getElementHeight(UIKeyframeElement element)
    {
        if (element instanceof UIKeyframeSheet sheet)
        {
            // A hidden sheet takes no space, which is what shifts the rows below it up.
            return this.isVisible(sheet) ? (int) this.trackHeight : 0;
        }

        if (element instanceof UIKeyframeGroup group)
        {
            int h = (int) this.trackHeight;

            if (!group.collapsed)
            {
                for (UIKeyframeElement child : group.children)
                {
                    h += this.getElementHeight(child);
                }
            }

            return h;
        }

        // Any other element type takes no space.
        return 0;
    }

    /** Bone rows of a pose channel are indented under it. */
    public int getSheetIndent(UIKeyframeSheet sheet)
    {
        return PerLimbService.parsePoseBonePath(sheet.id) != null ? 10 : 0;
    }

    /**
     * A sheet shows when the channel search lets it through; a bone row of a pose channel only
     * while its pose row is expanded and the bone is animated.
     */
    public boolean isVisible(UIKeyframeSheet sheet)
    {
        if (this.zusatzFilter != null && !this.zusatzFilter.test(sheet))
        {
            return false;
        }

        PerLimbService.PoseBonePath path = PerLimbService.parsePoseBonePath(sheet.id);

        if (path == null)
        {
            return true;
        }

        // A bone row whose pose sheet is not in the view stays visible.
        UIKeyframeSheet parent = this.findSheet(path.channel());

        if (parent == null)
        {
            return true;
        }

        // Both are needed: the pose row is expanded and the bone counts as animated.
        return this.expandedPoseTabs.contains(parent) && PoseTrackVisibility.isAnimated(sheet, parent);
    }

    /** A pose channel row that has bone rows under it. */
    public boolean isPoseTabParent(UIKeyframeSheet sheet)
    {
        // Each call scans all sheets and parses every id.
        for (UIKeyframeSheet other : this.getSheets())
        {
            PerLimbService.PoseBonePath path = PerLimbService.parsePoseBonePath(other.id);

            if (path != null && path.channel().equals(sheet.id))
            {
                return true;
            }
        }

        return false;
    }

    private UIKeyframeSheet findSheet(String id)
    {
        for (UIKeyframeSheet sheet : this.getSheets())
        {
            if (sheet.id.equals(id))
            {
                return sheet;
            }
        }

        return null;
    }

    /** The expand arrow (or icon) of a row starting at y: x, y and size. */
    public int[] poseTabPfeil(int y, int labelWidth)
    {
        int size = 12;

        // Right-aligned in the label column, 4 px from its edge and centred in the row. Example:
        // label width 120 and row 16 give x = area.x + 104 and y + 2.
        return new int[] {this.keyframes.area.x + labelWidth - 4 - size, y + ((int) this.trackHeight - size) / 2, size};
    }

    public void updateScrollSize()
    {
        int h = 0;

        for (UIKeyframeElement element : this.elements)
        {
            h += this.getElementHeight(element);
        }

        // Total height of all rows; clamp pulls the scroll back in when rows collapse or are
        // removed.
        this.yAxis.scrollSize = h;
        this.yAxis.clamp();
    }

    /* Selection */

    @Override
    public void clearSelection()
    {
        for (UIKeyframeSheet sheet : this.getSheets())
        {
            sheet.selection.clear();
        }
    }

    @Override
    public Keyframe getSelected()
    {
        UIKeyframeSheet sheet = this.getSheet(this.selected);

        // Null when the last pick was removed or deselected, or was never in any sheet.
        return sheet != null && sheet.selection.has(this.selected) ? this.selected : null;
    }

    /** Selects the keyframes of these sheets whose spot on screen (x, row middle) passes. */
    public void waehle(List<UIKeyframeSheet> sheets, BiPredicate<Integer, Integer> test)
    {
        for (UIKeyframeSheet sheet : sheets)
        {
            if (sheet.channel == null)
            {
                continue;
            }

            // A sheet without a shown row is tested at y 0.
            Integer y = this.rowY(this.elements, this.getDopeSheetY(), sheet);
            int my = y == null ? 0 : y + (int) this.trackHeight / 2;
            List<?> list = sheet.channel.getKeyframes();

            for (int i = 0; i < list.size(); i++)
            {
                if (test.test(this.keyframes.toGraphX(((Keyframe) list.get(i)).getTick()), my))
                {
                    // Indices add to the current selection; nothing is cleared here.
                    sheet.selection.add(i);
                }
            }
        }
    }

    @Override
    public boolean removeSelected()
    {
        boolean removed = false;

        for (UIKeyframeSheet sheet : this.getSheets())
        {
            if (sheet.channel == null || sheet.selection.isEmpty())
            {
                continue;
            }

            // The keyframes are taken before clearing. Each removal looks its keyframe up again
            // with indexOf, because earlier removals shift the indices.
            List<Keyframe> list = sheet.selection.getSelected();

            sheet.selection.clear();

            for (int i = list.size() - 1; i >= 0; i--)
            {
                sheet.channel.remove(sheet.channel.getKeyframes().indexOf(list.get(i)));
                removed = true;
            }
        }

        // Forgets the last pick as well, since it may have been removed.
        this.selected = null;

        return removed;
    }

    private void pick(UIKeyframeSheet sheet, Keyframe keyframe)
    {
        this.selected = keyframe;
        this.lastSheet = sheet;
        // The view hands the pick on to its callback, which the editor uses to show the keyframe's
        // fields.
        this.keyframes.pickKeyframe(keyframe);
    }

    /* Shapes */

    /** A diamond of that radius around x, y. */
    public static void renderShape(Keyframe frame, UIContext context, VertexConsumer builder, Matrix4f matrix, int x, int y, int radius, int color)
    {
        // Four vertices in the order top, left, bottom, right make one quad, so the mesh they go
        // into must draw quads.
        builder.addVertex(matrix, x, y - radius, 0F).setColor(color);
        builder.addVertex(matrix, x - radius, y, 0F).setColor(color);
        builder.addVertex(matrix, x, y + radius, 0F).setColor(color);
        builder.addVertex(matrix, x + radius, y, 0F).setColor(color);
    }

    /** Whether the mouse is on the diamond at x, y (a larger spot for big markers). */
    public static boolean isNear(int x, int y, int mouseX, int mouseY, boolean big)
    {
        int r = big ? 6 : 4;

        // The Manhattan distance matches the diamond's shape: within 5 of the centre counts, or
        // within 7 for big markers.
        return Math.abs(x - mouseX) + Math.abs(y - mouseY) <= r + 1;
    }

    /** The screen rectangle of an area (bounds of drawn meshes). */
    public static ScreenRectangle flaeche(Area area)
    {
        // Negative sizes are floored to 0.
        return new ScreenRectangle(area.x, area.y, Math.max(0, area.w), Math.max(0, area.h));
    }

    /** The dark rim of a keyframe's diamond. */
    public void randMarker(UIContext context, VertexConsumer builder, Matrix4f matrix, Keyframe frame, int x, int y)
    {
        // Radius 5 beneath the fill's radius 3 leaves a dark rim 2 px wide.
        renderShape(frame, context, builder, matrix, DopeSheetFlaeche.randKlemme(x, this.keyframes.graphArea), y, 5, 0xFF000000);
    }

    /** The fill of the sheet's keyframe at that index: bright when selected. */
    public void fuelleMarker(UIContext context, VertexConsumer builder, Matrix4f matrix, UIKeyframeSheet sheet, int index, int y)
    {
        Keyframe frame = (Keyframe) sheet.channel.getKeyframes().get(index);
        int x = DopeSheetFlaeche.randKlemme(this.keyframes.toGraphX(frame.getTick()), this.keyframes.graphArea);
        // An unselected keyframe takes the sheet's colour at full alpha.
        int color = sheet.selection.has(index) ? 0xFFFFFFFF : Colors.setA(sheet.color, 1F);

        renderShape(frame, context, builder, matrix, x, y, 3, color);
    }

    /* Input */

    @Override
    public boolean mouseClicked(UIContext context)
    {
        Area area = this.keyframes.area;
        Area graph = this.keyframes.graphArea;

        // The scrollbar gets the click first.
        if (this.yAxis.mouseClicked(context))
        {
            return true;
        }

        // Only the left button counts, inside the view and below the ruler.
        if (context.mouseButton != 0 || !area.isInside(context) || context.mouseY < graph.y)
        {
            return false;
        }

        if (this.spurZeiger != null && this.spurZeiger.klick(context))
        {
            this.zeigerZieht = true;

            return true;
        }

        // The row is found once by mouseY and serves both the label column and the graph.
        UIKeyframeElement row = this.rowAt(this.elements, this.getDopeSheetY(), context.mouseY);
        boolean shift = context.isPressed(GLFW.GLFW_KEY_LEFT_SHIFT) || context.isPressed(GLFW.GLFW_KEY_RIGHT_SHIFT);

        /* Label column */
        if (context.mouseX < graph.x)
        {
            if (row instanceof UIKeyframeGroup group)
            {
                // Toggling changes the group's height, so the scroll size is refreshed.
                group.collapsed = !group.collapsed;

                if (group.onToggle != null)
                {
                    group.onToggle.run();
                }

                this.updateScrollSize();

                return true;
            }

            if (row instanceof UIKeyframeSheet sheet)
            {
                // Only the arrow's x matters here: y is passed as 0 because the row was already
                // found by mouseY.
                if (this.isPoseTabParent(sheet) && context.mouseX >= this.poseTabPfeil(0, this.keyframes.getLabelWidth())[0])
                {
                    // remove returns false when the sheet was not expanded, and then it is added,
                    // so each click toggles it.
                    if (!this.expandedPoseTabs.remove(sheet))
                    {
                        this.expandedPoseTabs.add(sheet);
                    }

                    this.updateScrollSize();

                    return true;
                }

                /* A click on the label sets a key at the playhead */
                this.addKeyframe(sheet, this.keyframes.getCursorTick());

                return true;
            }

            return false;
        }

        /* Graph */
        if (row instanceof UIKeyframeSheet sheet && sheet.channel != null)
        {
            Integer y = this.rowY(this.elements, this.getDopeSheetY(), sheet);
            int my = y + (int) this.trackHeight / 2;
            List<?> list = sheet.channel.getKeyframes();

            // Later keyframes in the list are tried first.
            for (int i = list.size() - 1; i >= 0; i--)
            {
                Keyframe frame = (Keyframe) list.get(i);
                int x = DopeSheetFlaeche.randKlemme(this.keyframes.toGraphX(frame.getTick()), graph);

                if (isNear(x, my, context.mouseX, context.mouseY, false))
                {
                    // Without Shift, a click on an unselected keyframe selects it alone. A click
                    // on one already selected keeps the selection, so several keyframes can be
                    // dragged together.
                    if (!shift && !sheet.selection.has(i))
                    {
                        this.clearSelection();
                    }

                    sheet.selection.add(i);
                    this.pick(sheet, frame);
                    this.startDrag(frame, context);

                    return true;
                }
            }

            // A miss on every diamond adds a keyframe at the tick under the mouse, as passed
            // through flaeche.magnet.
            float tick = this.flaeche.magnet((float) this.keyframes.fromGraphX(context.mouseX), context);

            this.addKeyframe(sheet, tick);

            return true;
        }

        if (row instanceof UIKeyframeGroup)
        {
            Pair<Keyframe, KeyframeType> hit = this.flaeche.findInGroup(context.mouseX, context.mouseY);

            if (hit != null)
            {
                // When no sheet holds the hit keyframe, the selection is still cleared without
                // Shift, but nothing is picked or dragged.
                UIKeyframeSheet sheet = this.getSheet(hit.a);

                if (!shift)
                {
                    this.clearSelection();
                }

                if (sheet != null)
                {
                    DopeSheetFlaeche.spaltenAuswahl(this, sheet, hit.a, context.mouseY);
                    this.pick(sheet, hit.a);
                    this.startDrag(hit.a, context);
                }

                return true;
            }
        }

        // A click on nothing (a group row without a hit, or below the rows) clears the selection
        // and the pick unless Shift is held.
        if (!shift)
        {
            this.clearSelection();
            this.pick(null, null);
        }

        // Reported as handled only inside graphArea.
        return graph.isInside(context);
    }

    /** Inserts a keyframe with the value the channel has there, selects it alone and picks it. */
    @SuppressWarnings("rawtypes")
    private void addKeyframe(UIKeyframeSheet sheet, float tick)
    {
        KeyframeChannel channel = sheet.channel;

        if (channel == null)
        {
            return;
        }

        // insertInterpolated returns the new keyframe's index, which serves both to select it and
        // to fetch it.
        int index = channel.insertInterpolated(tick);

        this.clearSelection();
        sheet.selection.add(index);
        this.pick(sheet, (Keyframe) channel.getKeyframes().get(index));
        this.keyframes.changed();
    }

    private void startDrag(Keyframe frame, UIContext context)
    {
        this.dragging = true;
        this.moved = false;
        this.grabbed = frame;
        // Snapshot at press: the tick under the mouse and each selected keyframe's own tick,
        // across every sheet.
        this.grabTick = this.keyframes.fromGraphX(context.mouseX);
        this.origins.clear();

        for (UIKeyframeSheet sheet : this.getSheets())
        {
            for (Keyframe selected : sheet.selection.getSelected())
            {
                this.origins.put(selected, selected.getTick());
            }
        }
    }

    /** Moves the selected keyframes by the mouse's way since the grab (the grabbed one snaps). */
    private void drag(UIContext context)
    {
        // Nothing happens without a drag, or when the grabbed keyframe was not selected at press.
        if (!this.dragging || this.grabbed == null || !this.origins.containsKey(this.grabbed))
        {
            return;
        }

        float origin = this.origins.get(this.grabbed);
        // Example: grabbed keyframe at 10, pressed at tick 12.3, mouse now at 15.1: raw = 12.8. If
        // magnet gives 13, the delta is 3, and every selected keyframe moves by 3 from its own
        // start tick.
        double raw = origin + this.keyframes.fromGraphX(context.mouseX) - this.grabTick;
        float delta = this.flaeche.magnet((float) raw, context, true) - origin;

        // Nothing is notified until the first non-zero offset, so a plain click changes nothing.
        if (delta == 0F && !this.moved)
        {
            return;
        }

        // preNotify runs once per touched channel, before the first tick change.
        if (!this.moved)
        {
            this.moved = true;

            for (KeyframeChannel channel : this.channels())
            {
                channel.preNotify();
            }
        }

        for (Map.Entry<Keyframe, Float> entry : this.origins.entrySet())
        {
            entry.getKey().setTick(entry.getValue() + delta);
        }
    }

    private Set<KeyframeChannel> channels()
    {
        Set<KeyframeChannel> channels = new HashSet<>();

        for (UIKeyframeSheet sheet : this.getSheets())
        {
            if (sheet.channel != null && !sheet.selection.isEmpty())
            {
                channels.add(sheet.channel);
            }
        }

        return channels;
    }

    @Override
    public void mouseReleased(UIContext context)
    {
        // On release spurZeiger gets the final mouse position, then the release itself.
        this.yAxis.mouseReleased(context);

        if (this.zeigerZieht)
        {
            this.zeigerZieht = false;
            this.spurZeiger.zug(context);
            this.spurZeiger.losgelassen(context);
        }

        if (!this.dragging)
        {
            return;
        }

        // The last position is applied before the drag stops.
        this.drag(context);
        this.dragging = false;

        if (this.moved)
        {
            /* Back in tick order, with the same keyframes selected */
            List<UIKeyframeSheet> sheets = this.getSheets();
            // The selection is kept as keyframes, because sort reorders the lists and the stored
            // indices would then point at other keyframes.
            Map<UIKeyframeSheet, List<Keyframe>> selection = new LinkedHashMap<>();

            for (UIKeyframeSheet sheet : sheets)
            {
                selection.put(sheet, sheet.selection.getSelected());
            }

            // The channels are gathered before the sort, while the selection indices still mark
            // the moved keyframes.
            Set<KeyframeChannel> channels = this.channels();

            for (KeyframeChannel channel : channels)
            {
                channel.sort();
            }

            for (UIKeyframeSheet sheet : sheets)
            {
                sheet.selection.setSelected(selection.get(sheet));
            }

            // postNotify runs after the selection is restored, once per channel that got
            // preNotify.
            for (KeyframeChannel channel : channels)
            {
                channel.postNotify();
            }

            this.moved = false;
            this.keyframes.changed();
        }

        this.origins.clear();
        this.grabbed = null;
    }

    @Override
    public boolean mouseScrolled(UIContext context)
    {
        // The wheel scrolls the rows over the labels or with left Shift; otherwise it returns
        // false, so the view zooms.
        if (context.mouseX < this.keyframes.graphArea.x || context.isPressed(GLFW.GLFW_KEY_LEFT_SHIFT))
        {
            return this.yAxis.mouseScroll(context);
        }

        return false;
    }

    /* Drawing */

    @Override
    public void render(UIContext context)
    {
        Area graph = this.keyframes.graphArea;

        // Mouse drags advance once per frame here; there is no separate move handler.
        this.yAxis.drag(context);
        this.drag(context);

        if (this.zeigerZieht)
        {
            this.spurZeiger.zug(context);
        }

        // Rows are clipped to the graph, while the label column is drawn outside the clip.
        context.batcher.clip(graph, context);
        this.rows(context, this.elements, this.getDopeSheetY());
        context.batcher.unclip(context);

        this.spalte.render(context, null, this.matrix, this.elements, 0, this.getDopeSheetY());
        this.yAxis.renderScrollbar(context.batcher);
    }

    private int rows(UIContext context, List<UIKeyframeElement> elements, int y)
    {
        Area graph = this.keyframes.graphArea;
        int h = (int) this.trackHeight;

        for (UIKeyframeElement element : elements)
        {
            if (element instanceof UIKeyframeGroup group)
            {
                // Rows outside graphArea are skipped. A camera layer group is drawn by spurZeiger
                // when one is set, and every other group by flaeche.
                if (y + h >= graph.y && y <= graph.ey() && group.kameraEbene >= 0 && this.spurZeiger != null)
                {
                    this.spurZeiger.zeichneZeile(context, group.kameraEbene, y, h);
                }
                else if (y + h >= graph.y && y <= graph.ey())
                {
                    this.flaeche.gruppenZeile(context, this.matrix, graph, group, y, h);
                }

                if (!group.collapsed)
                {
                    this.rows(context, group.children, y + h);
                }
            }
            else if (element instanceof UIKeyframeSheet sheet && this.isVisible(sheet) && sheet.channel != null)
            {
                if (y + h >= graph.y && y <= graph.ey())
                {
                    this.sheetRow(context, sheet, y, h);
                }
            }

            // y always advances by the element's full height, so the drawn rows line up with rowAt
            // and rowY.
            y += this.getElementHeight(element);
        }

        // Returns the y below the last row of this list.
        return y;
    }

    private void sheetRow(UIContext context, UIKeyframeSheet sheet, int y, int h)
    {
        Area graph = this.keyframes.graphArea;

        // The row of the last pick gets a faint tint.
        if (sheet == this.lastSheet)
        {
            context.batcher.box(graph.x, y, graph.ex(), y + h, Colors.setA(0x4772B3, 0.12F));
        }

        // A 1 px line at the bottom of each row separates it from the next.
        context.batcher.box(graph.x, y + h - 1, graph.ex(), y + h, 0x22000000);
        this.flaeche.kanalBand(context, graph, sheet, y, h);

        List<?> list = sheet.channel.getKeyframes();

        // An empty channel draws no mesh.
        if (list.isEmpty())
        {
            return;
        }

        // The held bars and the markers go into one quad mesh whose bounds are the graph area.
        context.batcher.netz(FormPipelines.holen(PrimitiveTopology.QUADS, true, false, false), (ecken) ->
        {
            this.flaeche.heldBalken(context, ecken, this.matrix, list, y + h / 2, 2);
            this.flaeche.markerReihen(context, ecken, this.matrix, graph, sheet, y);
        }, flaeche(graph));
    }
}
