/*
 * Draws the film's camera clips as bars in the replay keyframe timeline and lets the user select,
 * move and resize them with the mouse. zeichneZeile is called once per dope-sheet row and draws
 * only the clips whose row matches; a clip's row is the number of distinct higher layers. klick
 * hit-tests the bars, selects the clip, opens the clip dock and records the clip's starting tick
 * and duration, the grabbed tick and a drag mode. zug then rewrites tick and duration from the
 * mouse offset until losgelassen clears that state. The one Area balken is reused by drawing and
 * hit tests, so it only holds a valid bar right after the call that filled it.
 */
package braridor.bbs_mod.ui.film.replays;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.graphics.window.Window;
import braridor.bbs_mod.ui.film.UIClipsPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.SpurZeiger;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeEditor;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.Clips;

/**
 * Unsere eigenen Kamera-Clip-Balken in den Replay-Spuren. Jede Kamera-Ebene hat
 * ihre eigene Zeile; die Balken lassen sich verschieben und an den Rändern in
 * der Länge ziehen.
 */
public class KameraSpuren implements SpurZeiger
{
    /** Breite der Griff-Zonen an den Balkenrändern. */
    private static final int KANTE = 4;

    /**
     * Drag modes kept in modus: no drag, move the whole bar, drag the left edge, or drag the right
     * edge.
     */
    private static final int NICHTS = 0;
    private static final int VERSCHIEBEN = 1;
    private static final int LINKS = 2;
    private static final int RECHTS = 3;

    /**
     * ansicht converts between ticks and pixels and supplies the graph area; kamera supplies the
     * film, the selected clip and the undo marking.
     */
    private final UIKeyframes ansicht;
    private final UIClipsPanel kamera;

    /** Andockpunkt für das Clip-Dock. */
    private UIKeyframeEditor keyframeEditor;
    /**
     * Both stay null until dock is called; each click passes them on to KameraClipDock.zeige.
     */
    private UIElement editor;

    /**
     * Scratch rectangle overwritten for every drawn or tested clip instead of allocating one per
     * clip.
     */
    private final Area balken = new Area();

    private int modus = NICHTS;
    /**
     * Drag state captured on press. zug always works from these start values, so each frame sets
     * an absolute result and rounding never adds up over a drag.
     */
    private Clip gezogen;
    private int griffTick;
    private int startTick;
    private int startDauer;

    public KameraSpuren(UIKeyframes ansicht, UIClipsPanel kamera)
    {
        this.ansicht = ansicht;
        this.kamera = kamera;
    }

    /** Lässt das Clip-Dock mit andocken. */
    public KameraSpuren dock(UIKeyframeEditor keyframeEditor, UIElement editor)
    {
        this.keyframeEditor = keyframeEditor;
        this.editor = editor;

        return this;
    }

    @Override
    public void zeichneZeile(UIContext context, int zeile, int y, int hoehe)
    {
        Clips clips = this.clips();

        if (clips == null || !an())
        {
            return;
        }

        Clip gewaehlt = this.kamera.getClip();

        for (Clip clip : clips.get())
        {
            if (this.zeile(clips, clip) != zeile)
            {
                continue;
            }

            int x = this.ansicht.toGraphX(clip.tick.get());
            // Bars are at least 3 pixels wide, so a one-tick clip that spans only 2 pixels is
            // still drawn and can be clicked.
            int breite = Math.max(3, this.ansicht.toGraphX(clip.tick.get() + clip.duration.get()) - x);

            this.balken.set(x, y, breite, hoehe);

            KameraSpurBalken.zeichne(context, this.kamera.clips, clip, this.balken, clip == gewaehlt);
        }
    }

    @Override
    public boolean klick(UIContext context)
    {
        // Only left-button presses inside the graph area, with the feature enabled, can start a
        // drag; returning false leaves the click to other handlers.
        if (context.mouseButton != 0 || !an() || !this.ansicht.graphArea.isInside(context))
        {
            return false;
        }

        /* Strg/Alt gehören anderen Kommandos — dann zieht die Spur keinen Clip. */
        if (Window.isCtrlPressed() || Window.isAltPressed())
        {
            return false;
        }

        Clip clip = this.treffer(context.mouseX, context.mouseY);

        if (clip == null)
        {
            return false;
        }

        /* Gewählt wird der Balken, und das Clip-Dock öffnet sich. */
        this.kamera.clips.pickClip(clip);

        KameraClipDock.zeige(this.editor, this.keyframeEditor, this.kamera.filmPanel, clip);

        this.gezogen = clip;
        this.startTick = clip.tick.get();
        this.startDauer = clip.duration.get();
        // The tick under the mouse at press time; zug measures every later offset from it.
        this.griffTick = this.tickBei(context.mouseX);
        this.modus = this.griffModus(context.mouseX, clip);

        // Marks the undo history once at the start of the drag, before zug changes the clip.
        this.kamera.markLastUndoNoMerging();

        return true;
    }

    @Override
    public void zug(UIContext context)
    {
        if (this.modus == NICHTS || this.gezogen == null)
        {
            return;
        }

        // Offset in whole ticks since the press, e.g. pressed at tick 40 and now at tick 52 gives
        // 12.
        int diff = this.tickBei(context.mouseX) - this.griffTick;

        if (this.modus == VERSCHIEBEN)
        {
            // Moving keeps the duration and stops the start at tick 0, e.g. start 5 with an offset
            // of -8 lands on 0.
            this.gezogen.tick.set(Math.max(0, this.startTick + diff));
        }
        else if (this.modus == LINKS)
        {
            // The end stays fixed, and the new start is kept between 0 and one tick before that
            // end. With start 20 and duration 10 (end 30), an offset of +15 gives min(35, 29) = 29
            // and duration 1; an offset of -25 gives 0 and duration 30.
            int neu = Math.max(0, Math.min(this.startTick + diff, this.startTick + this.startDauer - 1));

            this.gezogen.tick.set(neu);
            this.gezogen.duration.set(this.startTick + this.startDauer - neu);
        }
        else if (this.modus == RECHTS)
        {
            // The start stays fixed and the duration is at least 1, e.g. duration 10 with an
            // offset of -12 gives 1.
            this.gezogen.duration.set(Math.max(1, this.startDauer + diff));
        }
    }

    @Override
    public void losgelassen(UIContext context)
    {
        // Clearing the mode makes any further zug calls return at once.
        this.modus = NICHTS;
        this.gezogen = null;
    }

    /** Ob Kamera-Clips in den Replay-Spuren gezeigt werden; im Zweifel an. */
    public static boolean an()
    {
        try
        {
            return BBSSettings.editorCameraClipsInReplays.get();
        }
        catch (Throwable t)
        {
            // If reading the setting throws anything, the bars are shown.
            return true;
        }
    }

    /** Welche Kamera-Ebenen-Zeile dieser Balken trägt (distinkte höhere Ebenen darüber). */
    private int zeile(Clips clips, Clip clip)
    {
        // Example: clips on layers 0, 0, 2 and 5 give row 0 for layer 5, row 1 for layer 2 and row
        // 2 for layer 0. Gaps between layer numbers leave no empty rows.
        int eigene = clip.layer.get();
        Set<Integer> darueber = new HashSet<>();

        for (Clip anderer : clips.get())
        {
            int seine = anderer.layer.get();

            if (seine > eigene)
            {
                darueber.add(seine);
            }
        }

        return darueber.size();
    }

    private Clips clips()
    {
        // Null without a panel or a film; the draw and hit-test methods then do nothing.
        Film film = this.kamera == null ? null : this.kamera.getFilm();

        return film == null ? null : film.camera;
    }

    /** Setzt die Balkenfläche des Clips in die Dope-Sheet-Zeile ihrer Kamera. Liegt er sichtbar in der Ansicht? */
    private boolean flaeche(Clip clip, Area ziel)
    {
        // Unlike zeichneZeile, which gets y from its caller, this derives y from the dope sheet's
        // top and track height. Both must give the same place for clicks to land on the drawn
        // bars.
        int hoehe = (int) this.ansicht.getDopeSheet().getTrackHeight();
        int y = this.ansicht.getDopeSheet().getDopeSheetY() + this.zeile(this.clips(), clip) * hoehe;
        int x = this.ansicht.toGraphX(clip.tick.get());
        int breite = Math.max(3, this.ansicht.toGraphX(clip.tick.get() + clip.duration.get()) - x);

        ziel.set(x, y, breite, hoehe);

        Area sicht = this.ansicht.graphArea;

        // Counts as visible when the bar overlaps the graph area; touching edges count.
        return ziel.ex() >= sicht.x && ziel.x <= sicht.ex() && ziel.ey() >= sicht.y && ziel.y <= sicht.ey();
    }

    private Clip treffer(int mouseX, int mouseY)
    {
        Clips clips = this.clips();

        if (clips == null)
        {
            return null;
        }

        List<Clip> liste = clips.get();

        // zeichneZeile draws in list order, so later clips paint over earlier ones; searching
        // backwards returns the bar that is on top where bars overlap.
        for (int i = liste.size() - 1; i >= 0; i--)
        {
            Clip clip = liste.get(i);

            if (this.flaeche(clip, this.balken) && this.balken.isInside(mouseX, mouseY))
            {
                return clip;
            }
        }

        return null;
    }

    private int griffModus(int mouseX, Clip clip)
    {
        // Refills balken for this clip, so the mode does not depend on what the last hit test left
        // there.
        this.flaeche(clip, this.balken);

        // Edge zones exist only on bars wider than 12 pixels; a narrower bar can only be moved,
        // which keeps it from being all edge.
        if (this.balken.w > KANTE * 3)
        {
            if (mouseX <= this.balken.x + KANTE)
            {
                return LINKS;
            }

            if (mouseX >= this.balken.ex() - KANTE)
            {
                return RECHTS;
            }
        }

        return VERSCHIEBEN;
    }

    private int tickBei(int mouseX)
    {
        // Converts the pixel x back to a tick, rounded to the nearest whole tick.
        return (int) Math.round(this.ansicht.fromGraphX(mouseX));
    }
}
