/*
 * Shows the global undo and redo stacks as two scrollable lists of clickable rows, with Undo, Redo
 * and Clear buttons above them. Every button or row click calls into BBSToolsUndoStack and then
 * rebuilds both lists through invalidate, so the view matches the stack at once. Edits pushed from
 * elsewhere are caught in render, which checks the stack every frame and queues a rebuild when its
 * sizes or newest entry change. The cached sizes and top entry are shared by invalidate and
 * render, and that comparison is how render detects changes.
 */
package com.norraria.bbstools.client.ui.undo;

import com.norraria.bbstools.client.ui.overlay.BBSToolsOverlayHelper;
import com.norraria.bbstools.client.ui.theme.BBSToolsButton;
import com.norraria.bbstools.client.ui.theme.BBSToolsSection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;

import net.minecraft.client.Minecraft;

/**
 * Undo history overlay. Two sections:
 *
 * <p>{@link #undoList} — past entries, newest at top. Clicking a row
 * undoes all entries above it, so a single click can roll multiple
 * edits back.
 *
 * <p>{@link #redoList} — entries that were undone and can be replayed.
 * Cleared automatically when a fresh edit pushes a new undo entry.
 *
 * <p>Buttons: Undo / Redo / Clear.
 */
public class UIBBSToolsUndoOverlay extends UIOverlayPanel
{
    public final BBSToolsSection undoSection;
    public final BBSToolsSection redoSection;
    public final UIScrollView undoList;
    public final UIScrollView redoList;
    public final BBSToolsButton undoBtn;
    public final BBSToolsButton redoBtn;
    public final BBSToolsButton clearBtn;

    /**
     * Cached state from the last rebuild or the last detected change. The -1 start means no stack
     * size can match before the constructor's first invalidate sets real values.
     */
    private int lastUndoSize = -1;
    private int lastRedoSize = -1;
    private BBSToolsUndoEntry lastTopEntry;

    /**
     * The panel opens through the shared overlay helper at 280 wide, the same as minW below.
     */
    public static void open()
    {
        BBSToolsOverlayHelper.open(new UIBBSToolsUndoOverlay(), 280, 0.5F);
    }

    public static UIBBSToolsUndoOverlay getOpened()
    {
        return BBSToolsOverlayHelper.getOpened(UIBBSToolsUndoOverlay.class);
    }

    public static boolean isOpened()
    {
        return getOpened() != null;
    }

    public UIBBSToolsUndoOverlay()
    {
        super(IKey.constant("Undo History"));
        this.resizable();

        /* Button row. */
        this.undoBtn = new BBSToolsButton("Undo").primary().onClick(() ->
        {
            BBSToolsUndoStack.undo();
            this.invalidate();
        });
        // The buttons sit at x 6, 80 and 154 with widths 70, 70 and 60, which leaves a 4-pixel gap
        // between them.
        this.undoBtn.relative(this.content).x(6).y(4).w(70).h(18);

        this.redoBtn = new BBSToolsButton("Redo").onClick(() ->
        {
            BBSToolsUndoStack.redo();
            this.invalidate();
        });
        this.redoBtn.relative(this.content).x(80).y(4).w(70).h(18);

        this.clearBtn = new BBSToolsButton("Clear").destructive().onClick(() ->
        {
            BBSToolsUndoStack.clear();
            this.invalidate();
        });
        this.clearBtn.relative(this.content).x(154).y(4).w(60).h(18);

        /* Undo stack section. */
        this.undoSection = new BBSToolsSection("UNDO STACK");
        this.undoSection.accent = 0xFF4D9CFF;
        // The undo section spans y 28 to 248. The redo section starts at 252, leaving a 4-pixel
        // gap.
        this.undoSection.relative(this.content).x(6).y(28).w(1F, -12).h(220);

        this.undoList = new UIScrollView();
        // The list starts 14 pixels down and is 14 shorter than its section, leaving room for the
        // section header.
        this.undoList.relative(this.undoSection).x(0).y(14).w(1F).h(1F, -14);
        this.undoList.column(1).vertical().stretch().scroll().padding(2);
        this.undoSection.add(this.undoList);

        /* Redo stack section. */
        this.redoSection = new BBSToolsSection("REDO STACK");
        this.redoSection.accent = 0xFF4EC1FF;
        // Redo starts folded, so the undo list is the one shown by default.
        this.redoSection.collapsed = true;
        this.redoSection.relative(this.content).x(6).y(252).w(1F, -12).h(120);

        this.redoList = new UIScrollView();
        this.redoList.relative(this.redoSection).x(0).y(14).w(1F).h(1F, -14);
        this.redoList.column(1).vertical().stretch().scroll().padding(2);
        this.redoSection.add(this.redoList);

        this.content.add(
            this.undoBtn, this.redoBtn, this.clearBtn,
            this.undoSection, this.redoSection
        );

        this.minW(280).maxW(420);
        this.minH(380).maxH(560);

        this.invalidate();
    }

    private static final SimpleDateFormat TIME_FMT = new SimpleDateFormat("HH:mm:ss");

    /**
     * Rebuild both lists from stack snapshots. Each row click jumps the
     * stack back to that row's state (executing the appropriate number
     * of undo or redo callbacks).
     */
    private void invalidate()
    {
        List<BBSToolsUndoEntry> undo = BBSToolsUndoStack.snapshot();
        List<BBSToolsUndoEntry> redo = BBSToolsUndoStack.redoSnapshot();

        // These values are recorded here so render's next comparison matches and does not queue
        // another rebuild straight away.
        this.lastUndoSize = undo.size();
        this.lastRedoSize = redo.size();
        this.lastTopEntry = undo.isEmpty() ? null : undo.get(0);

        /* Undo list: newest = top. Clicking row N runs N undos, leaving
         * that row's entry on top of the stack. */
        this.undoList.removeAll();

        for (int i = 0; i < undo.size(); i++)
        {
            BBSToolsUndoEntry e = undo.get(i);
            // The undo row at index i gets i pops. For example, the third row (i = 2) is labelled
            // "-2", and clicking it runs two undos, which leaves that row's entry on top.
            this.undoList.add(this.buildRow(e, false, i));
        }

        if (undo.isEmpty())
        {
            this.undoList.add(this.emptyRow("(no edits yet)"));
        }

        this.redoList.removeAll();

        for (int i = 0; i < redo.size(); i++)
        {
            BBSToolsUndoEntry e = redo.get(i);
            // Redo rows get index + 1 pops, because even the first redo row needs one redo to
            // apply. For example, the row at index 1 is labelled "+2" and runs two redos.
            this.redoList.add(this.buildRow(e, true, i + 1));
        }

        if (redo.isEmpty())
        {
            this.redoList.add(this.emptyRow("(nothing to redo)"));
        }

        this.undoList.resize();
        this.redoList.resize();

        /* Disable buttons that have no target. */
        this.undoBtn.enabled(!undo.isEmpty());
        this.redoBtn.enabled(!redo.isEmpty());
        // Clear stays enabled while either stack still holds entries.
        this.clearBtn.enabled(!undo.isEmpty() || !redo.isEmpty());
    }

    private UIElement buildRow(BBSToolsUndoEntry entry, boolean isRedo, int popsToTarget)
    {
        // The row shows the entry's creation time as hours:minutes:seconds in the JVM's default
        // time zone.
        String time = TIME_FMT.format(new java.util.Date(entry.timestampMs));
        // An undo row at 0 pops is labelled "now", and clicking it only rebuilds because the loop
        // runs zero times.
        String prefix = isRedo ? "+" + (popsToTarget) : (popsToTarget == 0 ? "now" : "-" + popsToTarget);
        String label = "[" + prefix + "  " + time + "] " + entry.label;

        BBSToolsButton row = new BBSToolsButton(label).onClick(() ->
        {
            for (int i = 0; i < popsToTarget; i++)
            {
                boolean ok = isRedo ? BBSToolsUndoStack.redo() : BBSToolsUndoStack.undo();

                // The loop stops early if the stack runs out, for example when another edit
                // changed it between rebuild and click.
                if (!ok)
                {
                    break;
                }
            }

            this.invalidate();
        });
        row.h(18);

        return row;
    }

    private UIElement emptyRow(String text)
    {
        return new braridor.bbs_mod.ui.framework.elements.UIElement()
        {
            @Override
            public void render(UIContext context)
            {
                // This is a plain text placeholder drawn 4 pixels inside the row in a gray color.
                // The row is 14 high, shorter than the 18-high entry rows.
                context.batcher.text(text, this.area.x + 4, this.area.y + 4, 0xFF5F656D);
                super.render(context);
            }
        }.h(14);
    }

    @Override
    public void render(UIContext context)
    {
        // Changes are detected by size and by the newest undo entry. Edits pushed elsewhere show
        // up here on the next frame.
        int u = BBSToolsUndoStack.size();
        int r = BBSToolsUndoStack.redoSize();
        List<BBSToolsUndoEntry> undoNow = BBSToolsUndoStack.snapshot();
        BBSToolsUndoEntry top = undoNow.isEmpty() ? null : undoNow.get(0);

        // The top-entry identity check also catches a push at capacity: the stack stays at 64
        // entries, but its newest element changes.
        if (u != this.lastUndoSize || r != this.lastRedoSize || top != this.lastTopEntry)
        {
            // The cache is updated before the rebuild runs, so the frames in between do not queue
            // duplicate rebuilds.
            this.lastUndoSize = u;
            this.lastRedoSize = r;
            this.lastTopEntry = top;
            // The rebuild is deferred to the client's task queue instead of running inside this
            // render pass, which is iterating the very children that invalidate would replace.
            Minecraft.getInstance().execute(this::invalidate);
        }

        super.render(context);
    }
}
