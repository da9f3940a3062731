/*
 * Builds a resizable overlay that lists every key combo from KeybindOverrides, grouped by category
 * and narrowed by a lowercase search filter, under a row of preset buttons, a control row and a
 * hint line. Rebinds, per-row resets, new presets and preset switches change state through
 * KeybindOverrides, then push an undo entry on BBSToolsUndoStack and rebuild the UI. rebuildAll
 * refreshes the hint, preset row and list, while rebuild redraws only the list and reads the
 * filter that setFilter stores. Undo entries hold int-array snapshots, so later edits to a combo's
 * live key list do not change what undo restores.
 */
package com.norraria.bbstools.client.keybinds;

import com.norraria.bbstools.client.ui.undo.BBSToolsUndoEntry;
import com.norraria.bbstools.client.ui.undo.BBSToolsUndoStack;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.input.UIKeybind;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.ui.framework.elements.utils.UILabel;
import braridor.bbs_mod.ui.utils.UI;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor for {@link braridor.bbs_mod.ui.utils.keys.KeyCombo}s grouped by
 * their BBS categories, with a row of presets at the top and controls to
 * create, delete and reset them.
 */
public class UIKeybindEditor extends UIOverlayPanel
{
    /**
     * Shared by the static undo helpers so that failures they catch are logged instead of reaching
     * the UI.
     */
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/keybind-editor");

    public final UIScrollView list;
    public final UIScrollView presetRow;
    public final UITextbox search;
    public final UIButton resetAll;
    public final UIButton newPreset;
    public final UIButton deletePreset;
    /** Shows which key toggles the keybind *viewer* and which opens this editor. */
    public final UILabel openHint;

    /**
     * Always lowercase and never null, because setFilter turns null into an empty string; an empty
     * filter shows every combo.
     */
    private String filter = "";

    public UIKeybindEditor()
    {
        super(IKey.constant("Keybind Editor"));
        this.resizable();

        this.presetRow = new UIScrollView();
        // Lays the presets out side by side with a 2px gap at the top of the content; the control
        // row sits at y 24, the hint at y 46 and the list from y 60.
        this.presetRow.row(2).preferred(0);
        this.presetRow.relative(this.content).x(6).y(2).w(1F, -12).h(20);

        // Text changes go through setFilter, which stores the filter and redraws only the list.
        this.search = new UITextbox(64, this::setFilter);
        this.search.placeholder(IKey.constant("Filter…"));

        /* Creates an empty preset, switches to it and records the switch for undo. */
        this.newPreset = new UIButton(IKey.constant("+ Preset"), (b) ->
        {
            // Taken before the new preset exists so that undo returns to the preset that was
            // active before the click.
            String before = KeybindOverrides.getActivePreset();
            // The number starts at the current preset count, so with three presets the new one is
            // named "Custom 3", and is raised until the name is not already taken.
            int n = KeybindOverrides.getPresetNames().size();
            String name = "Custom " + n;
            while (KeybindOverrides.getPresetNames().contains(name))
            {
                n++;
                name = "Custom " + n;
            }
            KeybindOverrides.createPreset(name);
            KeybindOverrides.setActivePreset(name);
            // Undo only switches back to the old preset; the created preset stays in the list.
            pushPresetSwitchUndo(before, name);
            rebuildAll();
        });
        this.newPreset.tooltip(IKey.constant("Create a new empty preset and switch to it"));

        /* Deletes the active preset; BBS Default cannot be deleted. */
        this.deletePreset = new UIButton(IKey.constant("× Delete"), (b) ->
        {
            // No undo entry is recorded here; rebuildAll re-reads whichever preset
            // KeybindOverrides leaves active after the delete.
            KeybindOverrides.deletePreset(KeybindOverrides.getActivePreset());
            rebuildAll();
        });
        this.deletePreset.tooltip(IKey.constant(
                "Delete the current preset (BBS Default cannot be deleted)"
        ));

        this.resetAll = new UIButton(IKey.constant("↺ Reset"), (b) ->
        {
            KeybindOverrides.resetAll();
            // Only the list is redrawn, because a reset changes keys and not the preset row.
            this.rebuild();
        });
        this.resetAll.tooltip(IKey.constant(
                "Reset all keybinds in the current preset to defaults"
        ));

        UIElement controlRow = UI.row(4,
                this.search,
                this.newPreset,
                this.deletePreset,
                this.resetAll);
        controlRow.relative(this.content).x(6).y(24).w(1F, -12).h(20);

        this.openHint = UI.label(IKey.constant(""));
        this.openHint.relative(this.content).x(6).y(46).w(1F, -12).h(12);

        this.list = new UIScrollView();
        this.list.relative(this.content).x(0).y(60).w(1F).h(1F, -60);
        this.list.column(2).vertical().stretch().scroll().padding(6);

        this.content.add(this.presetRow, controlRow, this.openHint, this.list);
        // Runs after all children are added, so the first layout already shows presets, hint and
        // list.
        this.rebuildAll();
    }

    /**
     * Updates the hint with the keys that open the keybind viewer and this
     * editor.
     */
    private void refreshOpenHint()
    {
        // Falls back to "?" when the key is not registered yet, so the hint can be built before
        // the key registry exists.
        String viewer = Keys.KEYBINDS == null ? "?" : Keys.KEYBINDS.getKeyCombo();
        String editor = BBSToolsKeys.KEYBIND_EDITOR_OPEN == null
            ? "?" : BBSToolsKeys.KEYBIND_EDITOR_OPEN.getKeyCombo();

        this.openHint.label = IKey.constant(
            "§7Open shortcuts: §f" + viewer + " §7Viewer  §8| §f" + editor + " §7Editor"
        );
    }

    private void setFilter(String value)
    {
        // Lowercasing here, together with lowercasing labels and ids in rebuild, makes the match
        // ignore case.
        this.filter = value == null ? "" : value.toLowerCase();
        this.rebuild();
    }

    private void rebuildAll()
    {
        this.refreshOpenHint();
        this.rebuildPresetRow();
        this.rebuild();
    }

    private void rebuildPresetRow()
    {
        // Old buttons are cleared first, because rebuildAll calls this after every preset change.
        this.presetRow.removeAll();
        String active = KeybindOverrides.getActivePreset();

        for (String name : KeybindOverrides.getPresetNames())
        {
            // Each button captures its own name. Clicking the active preset re-applies it, but no
            // undo entry is pushed because before equals name.
            UIButton btn = new UIButton(IKey.constant(name), (b) ->
            {
                String before = KeybindOverrides.getActivePreset();
                KeybindOverrides.setActivePreset(name);
                pushPresetSwitchUndo(before, name);
                this.rebuildAll();
            });
            btn.h(18);
            if (name.equals(active))
            {
                btn.tooltip(IKey.constant("§a(active) §7click to re-apply"));
            }
            this.presetRow.add(btn);
        }

        // Lays the row out again after its buttons were replaced.
        this.presetRow.resize();
    }

    /** Undo/redo for a preset switch. */
    private static void pushPresetSwitchUndo(String before, String after)
    {
        // Skips no-op switches, such as re-clicking the active preset, and switches whose previous
        // preset is unknown.
        if (before == null || before.equals(after))
        {
            return;
        }

        final String b = before;
        final String a = after;

        // Both closures catch any Throwable, so a failed undo or redo only logs and leaves the
        // stack usable.
        BBSToolsUndoStack.push(new BBSToolsUndoEntry("Switch preset " + b + " → " + a,
            () -> { try { KeybindOverrides.setActivePreset(b); } catch (Throwable t) { LOG.warn("undo preset switch failed", t); } },
            () -> { try { KeybindOverrides.setActivePreset(a); } catch (Throwable t) { LOG.warn("redo preset switch failed", t); } }
        ));
    }

    private void rebuild()
    {
        this.list.removeAll();

        // A LinkedHashMap keeps the categories in the order they first appear in
        // KeybindOverrides.all().
        Map<String, UIElement> groups = new LinkedHashMap<>();
        String f = this.filter;

        for (KeyCombo combo : KeybindOverrides.all().values())
        {
            if (!f.isEmpty())
            {
                // A combo is kept when the filter occurs in either its label or its id.
                String label = combo.label == null ? combo.id : combo.label.get().toLowerCase();
                String id = combo.id == null ? "" : combo.id.toLowerCase();
                if (!label.contains(f) && !id.contains(f))
                {
                    continue;
                }
            }

            // Combos without a category key are grouped under "all".
            String cat = combo.categoryKey == null ? "all" : combo.categoryKey;

            // The group and its header are created only for the first combo of each category, so a
            // category with no matching combos gets no header.
            UIElement group = groups.computeIfAbsent(cat, (k) ->
            {
                UIElement g = new UIElement();
                g.column(2).vertical().stretch();
                UILabel header = UI.label(IKey.constant("§7" + capitalize(k).toUpperCase()));
                g.add(header.marginTop(4));
                return g;
            });

            group.add(this.buildRow(combo));
        }

        for (UIElement g : groups.values())
        {
            this.list.add(g);
        }

        // Shown when the filter hides every combo, or when there are none.
        if (groups.isEmpty())
        {
            this.list.add(UI.label(IKey.constant("§7No keybinds match filter.")).marginTop(20));
        }

        this.list.resize();
    }

    private UIElement buildRow(KeyCombo combo)
    {
        // Conflicts are worked out when the row is built; since every edit calls rebuild, the red
        // labels stay current.
        List<KeyCombo> conflicts = KeybindOverrides.findConflicts(combo);
        boolean hasConflict = !conflicts.isEmpty();

        String name = combo.label == null ? combo.id : combo.label.get();

        UILabel label = UI.label(IKey.constant(hasConflict ? "§c" + name : name));
        label.h(20);

        if (hasConflict)
        {
            // With two conflicts the tooltip reads "Key conflict with: A, B", with a comma only
            // between names.
            StringBuilder tip = new StringBuilder("§cKey conflict with: §f");
            for (int i = 0; i < conflicts.size(); i++)
            {
                if (i > 0)
                {
                    tip.append(", ");
                }
                KeyCombo c = conflicts.get(i);
                tip.append(c.label == null ? c.id : c.label.get());
            }
            label.tooltip(IKey.constant(tip.toString()));
        }

        /*
         * Capture the pre-edit snapshot, replace the combo's keys in place,
         * notify KeybindOverrides, then push an undo entry.
         */
        UIKeybind editor = new UIKeybind((newCombo) ->
        {
            // The snapshot is taken before the clear, because the clear empties this same live
            // list.
            int[] before = snapshotKeys(combo);
            combo.keys.clear();
            combo.keys.addAll(newCombo.keys);
            KeybindOverrides.onComboEdited(combo);
            // Taken after onComboEdited, so the redo state is whatever KeybindOverrides left in
            // combo.keys.
            int[] after = snapshotKeys(combo);
            pushKeybindUndo("Rebind " + comboLabel(combo), combo, before, after);
            // Redraws every row, because a rebind can add or remove conflicts on other rows as
            // well.
            this.rebuild();
        });

        editor.mouse();
        editor.setKeyCombo(combo);
        editor.w(120);

        UIButton reset = new UIButton(IKey.constant("↺"), (b) ->
        {
            int[] before = snapshotKeys(combo);
            KeybindOverrides.resetToDefault(combo);
            // If the combo was already at its default, the before and after snapshots are equal
            // and pushKeybindUndo records nothing.
            int[] after = snapshotKeys(combo);
            pushKeybindUndo("Reset " + comboLabel(combo) + " to default", combo, before, after);
            this.rebuild();
        });
        reset.w(20).h(20);
        reset.tooltip(IKey.constant("Reset this keybind to default"));

        /*
         * Optional second-binding field between the primary editor and the
         * reset button; null when it is not available for this combo.
         */
        UIKeybind zweit = UIZweitbelegungFeld.bauen(combo, this::rebuild);

        // The row has three or four cells, depending on whether a second-binding field exists.
        UIElement row = zweit == null
            ? UI.row(4, label, editor, reset)
            : UI.row(4, label, editor, zweit, reset);
        row.h(20);
        return row;
    }

    private static String capitalize(String s)
    {
        // Null and empty input are returned unchanged.
        if (s == null || s.isEmpty())
        {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Snapshot of the KeyCombo's current key list. */
    private static int[] snapshotKeys(KeyCombo combo)
    {
        // Copies into a new array, so the snapshot keeps its values when combo.keys is changed
        // later.
        int[] arr = new int[combo.keys.size()];
        for (int i = 0; i < combo.keys.size(); i++)
        {
            arr[i] = combo.keys.get(i);
        }
        return arr;
    }

    /**
     * Human-readable combo label for the undo entry's name. Falls back to
     * the id.
     */
    private static String comboLabel(KeyCombo combo)
    {
        if (combo.label != null)
        {
            try
            {
                return combo.label.get();
            }
            catch (Throwable t)
            {
                LOG.warn("combo.label resolve failed", t);
            }
        }
        // Used when there is no label or the label throws; "?" is used when the id is missing too.
        return combo.id == null ? "?" : combo.id;
    }

    /**
     * Push an undo entry unless the keys are unchanged. Both closures
     * replace the live KeyCombo's keys via {@link #applyAndPersist}.
     */
    private static void pushKeybindUndo(String label, KeyCombo combo, int[] before, int[] after)
    {
        // For example, rebinding a combo to the keys it already has gives equal arrays, so no
        // entry is pushed.
        if (java.util.Arrays.equals(before, after))
        {
            return;
        }

        // Undo and redo each write their own snapshot back and notify KeybindOverrides again.
        BBSToolsUndoStack.push(new BBSToolsUndoEntry(label,
            () -> applyAndPersist(combo, before),
            () -> applyAndPersist(combo, after)
        ));
    }

    /**
     * Replace a combo's keys with the given array, guarded against an
     * exception inside {@link KeybindOverrides#onComboEdited(KeyCombo)}.
     * On failure the previous keys are restored on a best-effort basis.
     */
    private static void applyAndPersist(KeyCombo combo, int[] keys)
    {
        // Taken before the clear so the old keys can be put back if something below throws.
        int[] rollback = snapshotKeys(combo);
        try
        {
            combo.keys.clear();
            for (int k : keys)
            {
                combo.keys.add(k);
            }
            // Inside the try, so an exception from onComboEdited also triggers the rollback.
            KeybindOverrides.onComboEdited(combo);
        }
        catch (Throwable t)
        {
            LOG.warn("applyAndPersist for combo '{}' failed — rolling back",
                     combo == null ? "?" : combo.id, t);
            try
            {
                // The rollback restores only the in-memory key list; onComboEdited is not called
                // again afterwards.
                combo.keys.clear();
                for (int k : rollback)
                {
                    combo.keys.add(k);
                }
            }
            catch (Throwable t2)
            {
                LOG.warn("rollback after applyAndPersist failure also failed", t2);
            }
        }
    }
}
