package braridor.bbs_mod.ui.utils.keys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import braridor.bbs_mod.BBSSettings;

/**
 * Registry für <b>Zweitbelegungen</b> von Tastenkürzeln: Ein Eintrag gilt als gehalten, wenn
 * seine Standard-Belegung ODER seine Zweitbelegung gehalten ist.
 */
public final class Zweitbelegungen
{
    /** Anhängsel, das eine Id als Id einer <b>Zweitbelegung</b> kennzeichnet. */
    public static final String SUFFIX = "#2";

    /** Zweitbelegung je Standard-Eintrag (Id). */
    private static final Map<String, KeyCombo> nachId = new ConcurrentHashMap<>();

    private Zweitbelegungen()
    {}

    /*
     * Schalter
     */

    /** Ist die Funktion gerade eingeschaltet? Ohne Einstellung gilt sie als eingeschaltet. */
    public static boolean aktiv()
    {
        return BBSSettings.editorKeybindSecondBinding == null || BBSSettings.editorKeybindSecondBinding.get();
    }

    /** Die Zweitbelegung eines Standard-Eintrags, sofern die Funktion gerade eingeschaltet ist. */
    public static KeyCombo zweit(KeyCombo primaer)
    {
        return aktiv() ? hinterlegt(primaer) : null;
    }

    /** Sämtliche hinterlegten Zweitbelegungen, sofern die Funktion eingeschaltet ist — sonst keine. */
    public static Collection<KeyCombo> alle()
    {
        // Returns the live map view, so later changes show through.
        return aktiv() ? nachId.values() : Collections.emptyList();
    }

    /*
     * Zugriff
     */

    /** Alle Zweitbelegungen der laufenden Sitzung, der Schalter {@link #aktiv} ignorierend. */
    public static Collection<KeyCombo> alleHinterlegten()
    {
        return nachId.values();
    }

    /** Die Zweitbelegung zu {@code primaer} (nach Id), sofern eine hinterlegt ist. */
    public static KeyCombo hinterlegt(KeyCombo primaer)
    {
        // Null or empty ids are never stored, so they never have a second binding.
        if (primaer == null || primaer.id == null || primaer.id.isEmpty())
        {
            return null;
        }

        return nachId.get(primaer.id);
    }

    /**
     * Hinterlegt {@code tasten} als Zweitbelegung für {@code primaer} (nach Id). Eine leere (oder
     * ungültige) Tastenfolge ENTFERNT die Zweitbelegung. Liefert die gesetzte Belegung zurück
     * (oder {@code null}, wenn entfernt).
     */
    public static KeyCombo setzen(KeyCombo primaer, List<Integer> tasten)
    {
        if (primaer == null || primaer.id == null || primaer.id.isEmpty())
        {
            return null;
        }

        if (tasten == null || tasten.isEmpty())
        {
            entfernen(primaer);

            return null;
        }

        // The second binding copies the primary's id unchanged, without SUFFIX, so both share one
        // map key.
        KeyCombo zweit = new KeyCombo(primaer.label);
        zweit.id = primaer.id;
        zweit.category = primaer.category;
        zweit.categoryKey = primaer.categoryKey;
        zweit.repeatable = primaer.repeatable;

        for (int taste : tasten)
        {
            // Key code 0 and duplicates are dropped, e.g. [0, 65, 65, 66] stores [65, 66].
            if (taste != 0 && !zweit.keys.contains(taste))
            {
                zweit.keys.add(taste);
            }
        }

        // If only zeros were given, nothing is left and any earlier second binding is removed.
        if (zweit.keys.isEmpty())
        {
            entfernen(primaer);

            return null;
        }

        // Replaces any earlier second binding for the same id.
        nachId.put(primaer.id, zweit);

        return zweit;
    }

    /** Komfortüberladung von {@link #setzen(KeyCombo, List)} für ein {@code int[]}. */
    public static KeyCombo setzen(KeyCombo primaer, int[] tasten)
    {
        // A null array returns without removing anything, unlike a null or empty list.
        if (tasten == null)
        {
            return null;
        }

        List<Integer> liste = new ArrayList<>(tasten.length);

        for (int taste : tasten)
        {
            liste.add(taste);
        }

        return setzen(primaer, liste);
    }

    /** Entfernt die Zweitbelegung von {@code primaer} (nach Id). */
    public static void entfernen(KeyCombo primaer)
    {
        if (primaer == null || primaer.id == null || primaer.id.isEmpty())
        {
            return;
        }

        nachId.remove(primaer.id);
    }

    /** Leert alle Zweitbelegungen. */
    public static void alleEntfernen()
    {
        nachId.clear();
    }

    /*
     * Auswertung: ODER-Verknüpfung.
     */

    /**
     * Ist das Tastenkürzel {@code primaer} oder seine Zweitbelegung gerade gehalten? Ein Treffer
     * genügt.
     */
    public static boolean gehalten(KeyCombo primaer)
    {
        // The primary is checked first; the second binding counts only while the feature is on. A
        // null primary yields false.
        if (primaer != null && primaer.isHeld())
        {
            return true;
        }

        KeyCombo zweit = zweit(primaer);

        return zweit != null && zweit.isHeld();
    }

    /*
     * Id-Hilfen
     */

    /** Ob eine Id auf {@link #SUFFIX} endet und damit eine Zweitbelegung kennzeichnet. */
    public static boolean istZweitId(String id)
    {
        return id != null && id.endsWith(SUFFIX);
    }

    /** Nimmt das Anhängsel von einer Id (lässt eine schon reine Id stehen). */
    public static String primaerId(String zweitId)
    {
        // E.g. "undo#2" becomes "undo"; an id without the suffix, or null, is returned as is.
        return istZweitId(zweitId)
            ? zweitId.substring(0, zweitId.length() - SUFFIX.length())
            : zweitId;
    }

    /** Die Id der Zweitbelegung: die Standard-Id mit angehängtem {@link #SUFFIX}. */
    public static String zweitId(String primaerId)
    {
        // E.g. "undo" becomes "undo#2".
        return primaerId + SUFFIX;
    }
}
