/*
 * Builds a short English label for an undo entry from its slash-separated value path and its old
 * and new values. einzeln picks an action word from which value is null, then scans for the first
 * replays or camera segment in the path. replay refines replay paths by list length changes, model
 * names, the enabled flag, or pose, keyframes and form segments. A compound entry is labelled by
 * its first entry plus a count of the rest, and any other undo type by its class's simple name.
 */
package braridor.bbs_mod.ui.film.utils.undo;

import java.util.List;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.utils.undo.CompoundUndo;
import braridor.bbs_mod.utils.undo.IUndo;

/**
 * Erzeugt aus einem Undo-Eintrag eine lesbare Beschriftung, abgeleitet aus dem Wertepfad
 * und den alten/neuen Werten.
 */
public final class UndoBeschriftung
{
    private UndoBeschriftung() {}

    public static String beschrifte(IUndo<ValueGroup> undo)
    {
        if (undo instanceof ValueChangeUndo wert)
        {
            return einzeln(wert);
        }

        if (undo instanceof CompoundUndo<ValueGroup> verbund)
        {
            List<IUndo<ValueGroup>> undos = verbund.getUndos();
            IUndo<ValueGroup> erster = undos.isEmpty() ? null : undos.get(0);
            String kern = erster instanceof ValueChangeUndo wert ? einzeln(wert) : "changes";

            // E.g. three entries whose first is a value change give its label plus " (+2 more)";
            // an empty compound gives just "changes".
            return undos.size() <= 1 ? kern : kern + " (+" + (undos.size() - 1) + " more)";
        }

        return undo.getClass().getSimpleName();
    }

    private static String einzeln(ValueChangeUndo undo)
    {
        String[] teile = undo.name.toString().split("/");
        String aktion = wirkung(undo.oldValue, undo.newValue);

        for (int i = 0; i < teile.length; i++)
        {
            if (teile[i].equals("replays"))
            {
                return replay(teile, i, aktion, undo);
            }

            if (teile[i].equals("camera"))
            {
                // For camera/3/duration the last segment is used; with nothing after the clip
                // number the text is e.g. "changed camera clip 3 clip".
                String rest = i + 2 < teile.length ? teile[teile.length - 1] : "clip";

                return aktion + " camera clip " + nummer(teile, i + 1) + " " + huebsch(rest);
            }
        }

        /* Sonst die letzten beiden Pfadteile, bei kürzeren Pfaden der ganze Pfad. */
        String ende = teile.length >= 2
            ? huebsch(teile[teile.length - 2]) + " " + huebsch(teile[teile.length - 1])
            : undo.name.toString();

        return aktion + " " + ende;
    }

    private static String replay(String[] teile, int i, String aktion, ValueChangeUndo undo)
    {
        /* Die ganze Replay-Liste: bei geänderter Länge das erste abweichende Element
           als hinzugefügt bzw. entfernt melden. */
        if (i + 1 == teile.length && BaseType.isList(undo.oldValue) && BaseType.isList(undo.newValue))
        {
            ListType alt = (ListType) undo.oldValue;
            ListType neu = (ListType) undo.newValue;

            if (alt.size() == neu.size())
            {
                return "changed replays";
            }

            boolean dazu = neu.size() > alt.size();
            ListType lang = dazu ? neu : alt;
            ListType kurz = dazu ? alt : neu;
            int k = 0;

            // Walks the common prefix; the first differing index k is the added or removed
            // element, and lang.get(k) stays in range because lang is longer. E.g. old [a,b,c] and
            // new [a,c] give k 1, reported as removed with b's model name or "replay 1".
            while (k < kurz.size() && BaseType.equals(lang.get(k), kurz.get(k)))
            {
                k += 1;
            }

            String modell = modellName(lang.get(k));

            return (dazu ? "added " : "removed ") + (modell != null ? modell : "replay " + k);
        }

        String replay = "replay " + nummer(teile, i + 1);

        /* Eine einzelne Replay: möglichst mit ihrem Modellnamen benennen. */
        if (i + 2 == teile.length)
        {
            // For a removed replay only the old value holds its data, so the name is read from it.
            String modell = modellName(aktion.equals("removed") ? undo.oldValue : undo.newValue);

            return aktion + " " + (modell != null ? modell : replay);
        }

        String letztes = teile[teile.length - 1];

        if (letztes.equals("enabled"))
        {
            // A non-numeric new value counts as disabled.
            boolean an = BaseType.isNumeric(undo.newValue) && undo.newValue.asNumeric().boolValue();

            return (an ? "enabled " : "disabled ") + replay;
        }

        // Scans from the replays segment onward; the first pose, keyframes or form segment found
        // decides the label.
        for (int j = i; j < teile.length; j++)
        {
            if (teile[j].equals("pose"))
            {
                return aktion + " pose keyframe (" + replay + ")";
            }

            if (teile[j].equals("keyframes") && j + 1 < teile.length)
            {
                // The segment after keyframes names the channel; e.g. replays/0/keyframes/pos_x
                // with both values set gives "changed pos x keyframe (replay 0)".
                return aktion + " " + huebsch(teile[j + 1]) + " keyframe (" + replay + ")";
            }

            if (teile[j].equals("form"))
            {
                String modell = modellName(undo.newValue);

                return "changed form" + (modell != null ? " to " + modell : "") + " (" + replay + ")";
            }
        }

        return aktion + " " + huebsch(letztes) + " (" + replay + ")";
    }

    /**
     * "added", wenn nur der neue Wert existiert, "removed", wenn nur der alte existiert,
     * sonst "changed".
     */
    private static String wirkung(BaseType alt, BaseType neu)
    {
        boolean altLeer = alt == null;
        boolean neuLeer = neu == null;

        // Only null counts as missing; two non-null values, even equal ones, give "changed".
        if (altLeer && !neuLeer) return "added";
        if (!altLeer && neuLeer) return "removed";

        return "changed";
    }

    /**
     * Modellname aus {@code form/model} (oder direkt {@code model}), sonst die {@code id};
     * {@code null}, wenn nichts davon vorhanden ist.
     */
    private static String modellName(BaseType wert)
    {
        if (!BaseType.isMap(wert))
        {
            return null;
        }

        MapType map = wert.asMap();
        // A nested form map is preferred; otherwise the value itself is read as the form.
        MapType form = BaseType.isMap(map.get("form")) ? map.getMap("form") : map;

        String modell = form.getString("model");

        // An empty model falls back to id, and with no id the caller shows a replay number
        // instead.
        return !modell.isEmpty() ? modell : (form.has("id") ? form.getString("id") : null);
    }

    private static String nummer(String[] teile, int i)
    {
        // A missing index segment is shown as a question mark.
        return i < teile.length ? teile[i] : "?";
    }

    private static String huebsch(String segment)
    {
        return segment.replace('_', ' ');
    }
}
