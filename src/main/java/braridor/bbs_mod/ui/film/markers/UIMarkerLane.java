/*
 * Draws the film's markers as small heads hanging from the bottom of the timeline ruler and lets
 * the mouse edit them. A press on a head stores it in gezogen along with its offset from the
 * mouse; render calls ziehe each frame to move its tick, and the release ends the drag or, if the
 * tick never changed, opens a UIMarkerPanel. A right press removes the marker at once. Each render
 * also reports every head's hit rectangle to a ZonenMelder between beginnen and uebernehmen.
 */
package braridor.bbs_mod.ui.film.markers;

import com.selladex.nano.ZonenMelder;
import com.selladex.nano.ZonenQuelle;

import java.util.List;
import java.util.function.IntUnaryOperator;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.markers.Marker;
import braridor.bbs_mod.film.markers.Markers;
import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.film.UIClips;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.renderers.TimelineRulerRenderer;
import braridor.bbs_mod.utils.colors.Colors;

/**
 * Marker-Leiste am Lineal von UIClips.
 * Liest Markers aus delegate.getFilm().markers.
 *
 * Klicken auf einen Griff oeffnet das Marker-Panel, Ziehen verschiebt den
 * Marker, Rechtsklick entfernt ihn.
 */
public class UIMarkerLane extends UIElement implements ZonenQuelle
{
    /** Griff-(und Fahnen-)Hoehe. */
    private static final int KOPF_HOEHE = 6;

    /**
     * Half-width of a head; a head up to this many pixels outside the area is still drawn.
     */
    private static final int KOPF_BREITE = 4;
    private static final int SPITZE = 3;

    private final UIClips clips;
    private final IUIClipsDelegate delegate;

    /** Marker, der gerade ueber den Griff gezogen wird */
    private Marker gezogen;

    /** Abstand zwischen der gegriffenen Stelle und dem Tick darunter */
    private int griffVersatz;

    /** Wurde der Griff ueberhaupt bewegt? (Sonst Klick = oeffnen) */
    private boolean verschoben;

    /** Meldet die Griff-Rechtecke der Marker als Zonen. */
    private ZonenMelder zonen;

    public UIMarkerLane(UIClips clips, IUIClipsDelegate delegate)
    {
        this.clips = clips;
        this.delegate = delegate;

        this.keys().register(MarkerKeys.MARKER_ADD, this::setzeAmCursor).category(UIKeys.CAMERA_EDITOR_KEYS_CLIPS_TITLE).active(delegate::canUseKeybinds);
    }

    /**
     * Zeichnet eine Fahne mit der Spitze nach unten.
     */
    private static void fahne(UIContext context, int x, int oben, int farbe, boolean hervor)
    {
        // The body uses the marker colour. Hovering lerps it 30% toward -1, and the top strip lerps
        // another 45% the same way.
        int koerper = hervor ? Colors.lerp(farbe, -1, 0.3F) : farbe;
        // licht only colours the thin strip along the top of the head.
        int licht = Colors.lerp(koerper, -1, 0.45F);
        float b = KOPF_BREITE;
        // The half-pixel shift centres the head on the 1 px hairline from x to x + 1. Example: x =
        // 100 gives the points (96.5, oben), (104.5, oben) and (100.5, oben + 6).
        float mitte = x + 0.5F;

        float[] px = {mitte - b, mitte + b, mitte};
        float[] py = {oben, oben, oben + KOPF_HOEHE};

        // Alpha is forced to opaque while the colour's RGB is kept.
        context.batcher.polygon(px, py, 0xff000000 | (koerper & 0xffffff));

        context.batcher.rundeck(mitte - b, oben, b * 2, 1.2F, 0.5F, licht);
    }

    /**
     * Oberkante der Fahnen: Unterkante des Lineals minus Kopfhoehe.
     */
    private int oben()
    {
        return TimelineRulerRenderer.getRulerBottom(this.area) - KOPF_HOEHE;
    }

    private Markers markers()
    {
        Film film = this.delegate.getFilm();

        // Null when the delegate has no film; the drawing and hit-test paths return early on null.
        return film == null ? null : film.markers;
    }

    /**
     * Zeichnet alle Marker ins Lineal.
     */
    public static void zeichneImLineal(UIContext context, Area area, Markers markers, IntUnaryOperator toGraphX)
    {
        // Static variant for drawing into a ruler given from outside: it takes the area and the
        // tick-to-x mapping as arguments and draws with no hover, hairline or clipping.
        if (markers == null || markers.getList().isEmpty())
        {
            return;
        }

        int oben = TimelineRulerRenderer.getRulerBottom(area) - KOPF_HOEHE;
        FontRenderer font = context.batcher.getFont();

        /* Das Label sitzt hinter dem Kopf, vertikal zentriert. */
        for (Marker marker : markers.getList())
        {
            int x = toGraphX.applyAsInt(marker.tick.get());

            if (x < area.x - KOPF_BREITE || x > area.ex() + KOPF_BREITE)
            {
                continue;
            }

            fahne(context, x, oben, marker.color.get(), false);

            String text = marker.label.get();

            if (!text.isEmpty())
            {
                // The label's y centres the font on the head: oben + (6 - fontHeight) / 2 + 1 with
                // integer division, so a font height of 9 gives oben - 1 + 1 = oben.
                context.batcher.textCard(text, x + KOPF_BREITE + SPITZE, oben + (KOPF_HOEHE - font.getHeight()) / 2 + 1, 0xffffffff, 0xbb000000, 2);
            }
        }
    }

    /**
     * Setzt einen Marker an die Cursor-Position.
     */
    private void setzeAmCursor()
    {
        Markers markers = this.markers();

        if (markers == null)
        {
            return;
        }

        // The undo mark comes before the change, so the new marker gets its own undo step.
        this.delegate.markLastUndoNoMerging();
        markers.setzeBei(this.delegate.getCursor());
    }

    /**
     * Findet den Marker, dessen Griff unter dem Mauszeiger liegt.
     */
    private Marker unterZeiger(int mouseX, int mouseY)
    {
        Markers markers = this.markers();

        if (markers == null)
        {
            return null;
        }

        // The band runs from oben to oben + KOPF_HOEHE inclusive, the same height griffRechteck
        // uses.
        if (mouseY < this.oben() || mouseY > this.oben() + KOPF_HOEHE)
        {
            return null;
        }

        FontRenderer font = this.getContext().batcher.getFont();

        // Where rectangles overlap, the earlier marker in the list wins.
        for (Marker marker : markers.getList())
        {
            float[] r = this.griffRechteck(marker, font);

            if (mouseX >= r[0] && mouseX <= r[0] + r[2])
            {
                return marker;
            }
        }

        return null;
    }

    private float[] griffRechteck(Marker marker, FontRenderer font)
    {
        int x = this.clips.toGraphX(marker.tick.get());
        // Without a label the rectangle is 8 wide starting at x - 4, the head's span; a 20 px
        // label widens it to 8 + 20 + 5 = 33.
        int breite = KOPF_HOEHE * 2 - 4;
        String text = marker.label.get();

        if (!text.isEmpty())
        {
            breite += font.getWidth(text) + 5;
        }

        return new float[] {x - KOPF_HOEHE + 2, this.oben(), breite, KOPF_HOEHE};
    }

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        Marker marker = this.unterZeiger(context.mouseX, context.mouseY);

        if (marker == null)
        {
            return false;
        }

        Markers markers = this.markers();

        /* Den Zustand vor dem Griff merken, damit die Aenderung einen
         * eigenen Undo-Schritt bekommt. */
        this.delegate.markLastUndoNoMerging();

        // Button 1 removes the marker at once and starts no drag, and the undo mark above already
        // covers the removal.
        if (context.mouseButton == 1)
        {
            markers.remove(marker);

            return true;
        }

        this.gezogen = marker;
        // griffVersatz keeps the grab point under the mouse: a marker at tick 100 grabbed at tick
        // 97 stores 3, so moving the mouse to tick 110 puts it at 113.
        this.griffVersatz = marker.tick.get() - this.clips.fromGraphX(context.mouseX);
        this.verschoben = false;

        return true;
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        Marker marker = this.gezogen;

        // Cleared before anything else, so every release ends the drag.
        this.gezogen = null;

        if (marker == null)
        {
            return false;
        }

        /* Nur ein Anklicken ohne Verschieben oeffnet das Panel. */
        if (!this.verschoben)
        {
            // The panel's edits are reported back through delegate.fillData.
            UIOverlay.addOverlay(context, new UIMarkerPanel(this.markers(), marker, this.delegate::fillData), 180, 130);
        }

        return true;
    }

    private ZonenMelder zonen()
    {
        if (this.zonen == null)
        {
            this.zonen = new ZonenMelder();
        }

        return this.zonen;
    }

    @Override
    public List<ZonenMelder.Zone> gemeldeteZonen()
    {
        return this.zonen().alle();
    }

    @Override
    public void render(UIContext context)
    {
        Markers markers = this.markers();
        ZonenMelder melder = this.zonen();

        // beginnen and uebernehmen run every frame, also when the film has no markers, and in that
        // case no melden call happens between them.
        melder.beginnen();

        if (markers != null && !markers.getList().isEmpty())
        {
            // ziehe runs before zeichne, so the head is drawn at this frame's dragged tick.
            this.ziehe(context);
            this.zeichne(context, markers);

            /* Griff-Rechtecke aller Marker melden. */
            FontRenderer font = context.batcher.getFont();

            for (Marker marker : markers.getList())
            {
                float[] r = this.griffRechteck(marker, font);

                melder.melden("marker/" + marker.tick.get(), r[0], r[1], r[2], r[3]);
            }
        }

        melder.uebernehmen();

        super.render(context);
    }

    /**
     * Folgt der Maus, solange ein Griff (mit gehaltenem LMB) gezogen wird.
     */
    private void ziehe(UIContext context)
    {
        if (this.gezogen == null)
        {
            return;
        }

        // Ticks are clamped at 0, so dragging left of the start pins the marker there.
        int neu = Math.max(0, this.clips.fromGraphX(context.mouseX) + this.griffVersatz);

        // verschoben only turns true on a real tick change, so a press and release within one tick
        // still counts as a click.
        if (neu != this.gezogen.tick.get())
        {
            this.gezogen.tick.set(neu);
            this.verschoben = true;
        }
    }

    private void zeichne(UIContext context, Markers markers)
    {
        Area area = this.area;
        FontRenderer font = context.batcher.getFont();
        // The hovered marker is found once per frame and compared by identity below.
        Marker ueberfahren = this.unterZeiger(context.mouseX, context.mouseY);

        context.batcher.clip(area, context);

        for (Marker marker : markers.getList())
        {
            int x = this.clips.toGraphX(marker.tick.get());

            if (x < area.x - KOPF_BREITE || x > area.ex() + KOPF_BREITE)
            {
                continue;
            }

            int farbe = marker.color.get();
            boolean drunter = ueberfahren == marker;

            // Hover lightens the head and raises the hairline's alpha from 0.3 to 0.7.
            this.fahne(context, x, this.oben(), farbe, drunter);
            /* Schmale Haarlinie vom Kopf bis zum unteren Rand. */
            context.batcher.box(x, this.oben() + KOPF_HOEHE, x + 1, area.ey(), Colors.setA(0x9A9A9A, drunter ? 0.7F : 0.3F));

            String text = marker.label.get();

            if (!text.isEmpty())
            {
                context.batcher.textCard(text, x + KOPF_BREITE + SPITZE, this.oben() + (KOPF_HOEHE - font.getHeight()) / 2 + 1, 0xffffffff, 0xbb000000, 2);
            }
        }

        context.batcher.unclip(context);
    }
}
