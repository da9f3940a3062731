package com.norraria.bbstools.client.keybinds;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Voreinstellungen (Presets) fuer die Belegung mit der linken Hand.
 * <p>
 * Jede Aktion bekommt ein Feld aus GLFW-Tastencodes; mehrere Codes in einem
 * Feld werden gleichzeitig gedrueckt. Negative Codes stehen fuer Maustasten.
 */
final class LinkeHandVorgaben
{
    /** Codes fuer die Maustasten 4 und 5. Sie unterscheiden sich von den
     * GLFW_KEY_-Codes. */
    private static final int MOUSE_4 = -3;
    private static final int MOUSE_5 = -4;

    private LinkeHandVorgaben() {}

    /**
     * Baut das Left-Hand-Grundlayout (ausschliesslich Tastatur).
     * Tastenkombinationen stehen als mehrere Codes in einem Feld.
     */
    static Map<String, int[]> buildLeftHandLayout()
    {
        // A new mutable map is built on every call, so the Left-Hand-Mouse layout can extend it
        // without touching the Left-Hand preset.
        Map<String, int[]> m = new LinkedHashMap<>();

        /* ---- Timeline navigation ---- */

        m.put("next",       new int[] { 69 });             // E
        m.put("prev",       new int[] { 81 });             // Q
        m.put("jump_forward",  new int[] { 84 });          // T
        m.put("jump_backward", new int[] { 82 });          // R

        /* ---- Clip Navigation (SHIFT modifier) ---- */

        m.put("next_clip",        new int[] { 69, 340 }); // E + LSHIFT
        // E and Q alone versus with Shift have different sizes, so findConflicts never pairs next
        // with next_clip. The same holds for R alone, R + Shift and R + Ctrl.
        m.put("prev_clip",        new int[] { 81, 340 }); // Q + LSHIFT
        m.put("clip_select_after",  new int[] { 84, 340 }); // T + LSHIFT
        m.put("clip_select_before", new int[] { 82, 340 }); // R + LSHIFT

        /* ---- Clip Bearbeitung ---- */

        m.put("clip_duration",  new int[] { 71 });         // G
        m.put("clip_enable",  new int[] { 66 });         // B

        /* LSHIFT(340) + (F) looping toggle of the selected clip */
        m.put("looping",  new int[] {  70, 340 });
        /* (2) looping_max, (1) looping_min */
        m.put("looping_set_max", new int[] {  50 });
        m.put("looping_set_min", new int[] {  49 });


        /* ---- Crossfade ---- */

        m.put("fade_in",  new int[] { 67, 340 }); // C + Shift
        m.put("fade_out", new int[] { 86, 340 }); // V + Shift

        /* ---- Misc ---- */

        m.put("redo",     new int[] { 82, 341 });   // R + Strg
        m.put("delete",  new int[] { 88, 342 });   // X + Alt

        m.put("confirm",  new int[] { 32, 341 });   // Leertaste + Strg

        /* ---- Menues ---- */

        /* F9 Tastenbelegungen. */
        m.put("keybinds",   new int[] { 298 });
        /* Shift + F9 oeffnet den Tastenbelegungs-Editor. */
        m.put("bbstools.keybind_editor", new int[] { 298, 340 });

        return m;
    }

    /**
     * Left-Hand-Layout plus Bindungen mit den Maustasten 4/5 und weiteren
     * Alt-Kombinationen.
     */
    static Map<String, int[]> buildLeftHandMouseLayout()
    {
        // This builds on the keyboard layout. A put on an existing id would replace that entry,
        // but every id added below is new, so all keyboard entries remain.
        Map<String, int[]> m = buildLeftHandLayout();

        /* ---- Timeline / Steuerung ---- */

        /* MOUSE_4: Frame einfuegen. */
        m.put("insert_frame",     new int[] { MOUSE_4 });
        /* MOUSE_5: Steuerung umschalten. */
        m.put("toggle_control",   new int[] { MOUSE_5 });

        /* ---- Replays ---- */

        /* MOUSE_4 + Shift, MOUSE_5 + Shift: Onion-Skin und Bewegungspfad. */
        m.put("toggle_onion_skin",    new int[] { MOUSE_4,  340 });
        m.put("toggle_motion_path",   new int[] { MOUSE_5, 340 });

        /* MOUSE_4 + Strg, MOUSE_5 + Strg: voriges / naechstes Replay. */
        m.put("prev_replay",      new int[] { MOUSE_4,  341 });
        m.put("next_replay",      new int[] { MOUSE_5, 341 });

        /* ---- Flug Steuerung ---- */

        m.put("flight_pan_left",  new int[] { 65, 342 });   // A + Alt
        m.put("flight_pan_right", new int[] { 68, 342 });   // D + Alt
        m.put("flight_tilt_up",   new int[] { 87, 342 });   // W + Alt
        m.put("flight_tilt_down", new int[] { 83, 342 });   // S + Alt

        /* ---- Clip Bearbeitung / Auswahl ---- */

        m.put("add_at_tick",  new int[] { 65, 342, 340, 341 });  // A + Alt + LShift + LCtrl

        // T + Alt and G + Alt have size 2 against the size-1 T and G above, so they do not
        // conflict with jump_forward or clip_duration.
        m.put("select_prev",   new int[] { 90, 342 });   // Z + Alt
        m.put("select_next",   new int[] { 84, 342 });   // T + Alt
        m.put("maximize",      new int[] { 71, 342 });   // G + Alt

        /* ---- Clip Layer ---- */

        m.put("clip_layer_up",   new int[] { 86, 342 });  // V + Alt
        // F + Alt and F + Shift (looping) are the same size but different sets, so they do not
        // conflict either.
        m.put("clip_layer_down", new int[] { 70, 342 });  // F + Alt

        return m;
    }
}
