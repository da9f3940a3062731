package com.norraria.bbstools.client.keybinds;

import com.norraria.bbstools.client.ui.undo.BBSToolsUndoEntry;
import com.norraria.bbstools.client.ui.undo.BBSToolsUndoStack;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.elements.input.UIKeybind;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;
import braridor.bbs_mod.ui.utils.keys.Zweitbelegungen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Das kleine Zweit-Belegungs-Feld neben dem Haupt-Editor der
 * {@link UIKeybindEditor}: ein zweites Capture-Feld pro KeyCombo, dessen
 * Taste *zusaetzlich* triggert.
 *
 * Jede Aenderung am Zweitfeld wird ueber den zentralen
 * {@link BBSToolsUndoStack} rueckgaengig-/wiederholbar gemacht — gleiches
 * Muster wie der Haupt-Rebind-Weg.
 */
public final class UIZweitbelegungFeld
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/keybind-zweit");

    private UIZweitbelegungFeld() {}

    /**
     * Baut das Zweit-Feld fuer {@code primaer} — oder {@code null}, wenn
     * Zweitbelegungen nicht aktiv sind oder die Combo keine id hat.
     *
     * {@code nachAenderung} wird nach jeder uebernommenen Aenderung
     * ausgefuehrt.
     */
    public static UIKeybind bauen(KeyCombo primaer, Runnable nachAenderung)
    {
        // Returns null when the feature is inactive or the combo has no id. The editor then builds
        // a row without this field.
        if (!Zweitbelegungen.aktiv() || primaer == null || primaer.id == null || primaer.id.isEmpty())
        {
            return null;
        }

        UIKeybind feld = new UIKeybind((aufgenommen) ->
        {
            uebernehmen(primaer, aufgenommen, nachAenderung);
        });
        feld.mouse();
        feld.w(100);

        /* Vorhandene Zweit-Belegung anzeigen (oder leer lassen). */
        KeyCombo zweit = Zweitbelegungen.hinterlegt(primaer);
        // With no stored second binding, the field is left empty.
        if (zweit != null)
        {
            feld.setKeyCombo(zweit);
        }

        // The tooltip is computed once, when the field is built. It only changes when
        // nachAenderung rebuilds the rows.
        feld.tooltip(IKey.constant(beschriftung(zweit)));
        return feld;
    }

    /**
     * Tooltip-Text, ergaenzt um die Konfliktliste, falls die Zweitbelegung
     * mit anderen Belegungen kollidiert.
     */
    private static String beschriftung(KeyCombo zweit)
    {
        StringBuilder text = new StringBuilder(
            "§7Second binding for this action — either one triggers it."
            + "\n§8Press ESC while recording to remove it."
        );

        // Conflicts are checked only for a non-empty binding, because an empty one cannot collide.
        if (zweit != null && !zweit.keys.isEmpty())
        {
            List<KeyCombo> konflikte = KeybindOverrides.findConflicts(zweit);
            if (!konflikte.isEmpty())
            {
                text.append("\n§cKey conflict with: §f");
                for (int i = 0; i < konflikte.size(); i++)
                {
                    if (i > 0)
                    {
                        text.append(", ");
                    }
                    KeyCombo andere = konflikte.get(i);
                    text.append(andere.label == null ? andere.id : andere.label.get());
                }
            }
        }

        return text.toString();
    }

    /**
     * Uebernimmt die aufgenommene Belegung — eine leere Aufnahme entfernt
     * die Zweitbelegung. Unveraenderte Belegungen werden ignoriert.
     */
    private static void uebernehmen(KeyCombo primaer, KeyCombo aufgenommen, Runnable nachAenderung)
    {
        // "vorher" comes from the stored state, not from the field, and is read before anything is
        // applied.
        List<Integer> vorher = abzug(Zweitbelegungen.hinterlegt(primaer));
        List<Integer> nachher = abzug(aufgenommen);

        // A missing binding and an empty capture both become an empty list, so clearing a binding
        // that does not exist does nothing. The comparison is order-sensitive.
        if (vorher.equals(nachher))
        {
            return;
        }

        // Applied before the entry is pushed, so redo repeats exactly this step.
        anwenden(primaer, nachher);

        BBSToolsUndoStack.push(new BBSToolsUndoEntry(
            "Second binding " + name(primaer),
            () -> anwenden(primaer, vorher),
            () -> anwenden(primaer, nachher)
        ));

        // nachAenderung may be null; the editor passes its rebuild so tooltips and conflict
        // markers refresh.
        if (nachAenderung != null)
        {
            nachAenderung.run();
        }
    }

    private static void anwenden(KeyCombo primaer, List<Integer> tasten)
    {
        // Errors are logged, not rethrown, so undo, redo and uebernehmen keep running after a
        // failure.
        try
        {
            Zweitbelegungen.setzen(primaer, tasten);
            KeybindOverrides.onZweitbelegungEdited(primaer);
        }
        catch (Throwable t)
        {
            LOG.warn("Zweitbelegung fuer '{}' konnte nicht gesetzt werden", primaer == null ? "?" : primaer.id, t);
        }
    }

    private static List<Integer> abzug(KeyCombo combo)
    {
        // A copy, so later edits to combo.keys do not change the undo snapshots. An empty list
        // means "no second binding".
        return combo == null ? new ArrayList<>() : new ArrayList<>(combo.keys);
    }

    private static String name(KeyCombo combo)
    {
        if (combo == null)
        {
            return "?";
        }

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

        return combo.id == null ? "?" : combo.id;
    }
}
