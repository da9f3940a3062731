/*
 * Draws the dope sheet's track area for the UIKeyframeDopeSheet it holds: group rows with a tint,
 * a span band and diamonds, plus per-channel span bands, hold bars and marker rows. Group diamonds
 * come from keyframes gathered recursively from the group's sheets, or from every sheet for the
 * summary group. Hit-testing and column selection walk the element tree from getDopeSheetY
 * downwards. They add trackHeight for a group header and getElementHeight per element, so they
 * only line up with the drawing while those heights match its layout. magnet rounds a dragged tick
 * and snaps it to nearby points, keeping its snap point across calls less than 250 ms apart.
 */
package braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.client.FormPipelines;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.markers.Marker;
import braridor.bbs_mod.ui.film.ZeitleisteZweig;
import braridor.bbs_mod.ui.film.utils.keyframes.UIFilmKeyframes;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeGroup;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.utils.Pair;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.colors.Colors;
import braridor.bbs_mod.utils.interps.IInterp;
import braridor.bbs_mod.utils.interps.Interpolations;
import braridor.bbs_mod.utils.keyframes.Keyframe;

import org.joml.Matrix4f;

/**
 * Zeichenflaeche des Dope Sheet: Gruppenzeilen mit Rauten, Kanal-Baender,
 * Halte-Balken, Marker der Kanalzeilen, Spalten-Auswahl, Treffersuche in
 * Gruppenzeilen und der Magnet beim Verschieben von Keyframes.
 */
public final class DopeSheetFlaeche
{
    /**
     * Both colours are only used after Colors.setA lowers their alpha, for group backgrounds and
     * bands.
     */
    private static final int BAND_BLAU = 0x4772B3;
    private static final int BAND_GRUEN = 0x7CBF6B;

    /**
     * Owner supplying the keyframe graph (toGraphX, graphArea), trackHeight, the sheets and the
     * marker drawing helpers.
     */
    private final UIKeyframeDopeSheet dope;

    /**
     * Inset used by randKlemme so an edge diamond stays inside the area; rauten draws outlines at
     * size 3 and fills at size 2.
     */
    static final int RAUTE_RADIUS = 3;

    // Magnet: aktueller Rastpunkt und Zeitpunkt der letzten Abfrage. Ein
    // Rastpunkt, der laenger als 250 ms nicht abgefragt wurde, gilt nicht mehr.
    private boolean magnetAktiv;
    /**
     * Snap point in ticks, compared against the unrounded tick passed to magnet.
     */
    private float magnetPunkt;
    private long magnetZuletzt;

    DopeSheetFlaeche(UIKeyframeDopeSheet dope)
    {
        this.dope = dope;
    }

    /* Zeilen */

    /**
     * Zeichnet eine Gruppenzeile: Hintergrund, Band zwischen erstem und
     * letztem Keyframe aller Kanaele der Gruppe und eine Raute je Keyframe.
     */
    void gruppenZeile(UIContext context, Matrix4f matrix, Area area, UIKeyframeGroup group, int by, int bh)
    {
        // Groups with a camera layer index of 0 or more get no row here, and sucheZeile skips them
        // for hit-testing too.
        if (group.kameraEbene >= 0)
        {
            return;
        }

        // Tint priority is summary first, then a non-zero label colour, then head groups, then the
        // rest.
        int ton = group.summary ? Colors.setA(-1, 0.035F)
            : group.labelFarbe != 0 ? Colors.setA(group.labelFarbe, 0.12F)
            : group.kopf ? Colors.setA(BAND_BLAU, 0.07F) : Colors.setA(BAND_GRUEN, 0.05F);

        context.batcher.box(area.x, by, area.ex(), by + bh, ton);

        // Keyframes from several channels arrive unsorted, so the span is found by scanning for
        // min and max rather than taking the first and last.
        List<Keyframe> alle = this.sammle(group);

        if (alle.isEmpty())
        {
            return;
        }

        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;

        for (Keyframe frame : alle)
        {
            min = Math.min(min, frame.getTick());
            max = Math.max(max, frame.getTick());
        }

        // Both ends are clamped to the area; if the whole span lies off one side, x2 <= x1 and no
        // band is drawn. Example: area.x = 100, min at 50 and max at 80 gives x1 = 100 and x2 =
        // 80.
        int x1 = Math.max(area.x, this.dope.keyframes.toGraphX(min));
        int x2 = Math.min(area.ex(), this.dope.keyframes.toGraphX(max));

        if (x2 > x1)
        {
            int band = group.kopf || group.summary
                ? Colors.setA(-1, 0.055F) : Colors.setA(BAND_GRUEN, 0.1F);

            context.batcher.box(x1, by + 2, x2, by + bh - 2, band);
        }

        // Diamonds sit on the row's vertical centre and are drawn even for a single keyframe,
        // which has no band.
        this.rauten(context, matrix, area, alle, by + bh / 2);
    }

    /**
     * Zeichnet das Band zwischen erstem und letztem Keyframe eines Kanals.
     */
    void kanalBand(UIContext context, Area area, UIKeyframeSheet sheet, int by, int bh)
    {
        // Assumes the channel keeps keyframes in tick order, since the first and last entries are
        // used as the ends; fewer than two give no span.
        List<?> keyframes = sheet.channel.getKeyframes();

        if (keyframes.size() < 2)
        {
            return;
        }

        int x1 = Math.max(area.x, this.dope.keyframes.toGraphX(((Keyframe) keyframes.get(0)).getTick()));
        int x2 = Math.min(area.ex(), this.dope.keyframes.toGraphX(((Keyframe) keyframes.get(keyframes.size() - 1)).getTick()));

        if (x2 > x1)
        {
            context.batcher.box(x1, by + 2, x2, by + bh - 2, Colors.setA(-1, 0.055F));
        }
    }

    /**
     * Walks each neighbouring pair of keyframes and draws up to three marks into ecken, centred on
     * the line my. There is a bar when the factory's compare holds for the two values, an
     * underline for curved interpolation, and a small hint under pairs less than 5 px apart.
     */
    void heldBalken(UIContext context, VertexConsumer ecken, Matrix4f matrix, List<?> keyframes, int my, int trackWidth)
    {
        for (int j = 1; j < keyframes.size(); j++)
        {
            Keyframe<?> previous = (Keyframe<?>) keyframes.get(j - 1);
            Keyframe<?> frame = (Keyframe<?>) keyframes.get(j);
            int xx = this.dope.keyframes.toGraphX(previous.getTick());
            int xxx = this.dope.keyframes.toGraphX(frame.getTick());

            // Balken zwischen zwei Keyframes, wenn compare() fuer ihre Werte zutrifft
            if (previous.getFactory().compare(previous.getValue(), frame.getValue()))
            {
                // Bar height is trackWidth + 2 capped at 5, so trackWidth 2 gives 4 and trackWidth
                // 6 gives 5; the second fill adds a one-pixel highlight along its top.
                int w = Math.min(trackWidth + 2, 5);
                int c = 0xFF4E4E4E;
                int licht = Colors.setA(-1, 0.12F);

                context.batcher.fillRect(ecken, matrix, xx, my - w / 2, xxx - xx, w, c, c, c, c);
                context.batcher.fillRect(ecken, matrix, xx, my - w / 2, xxx - xx, 1, licht, licht, licht, licht);
            }

            // The previous keyframe's interpolation governs the segment up to the next keyframe.
            IInterp interp = previous.getInterpolation().getInterp();

            // Linie unter Segmenten, die weder linear noch konstant interpolieren
            if (interp != Interpolations.LINEAR && interp != Interpolations.CONST && xxx > xx)
            {
                int g = Colors.setA(BAND_GRUEN, 0.85F);

                context.batcher.fillRect(ecken, matrix, xx, my + 5, xxx - xx, 1, g, g, g, g);
            }

            // Hinweis auf sehr dicht beieinander liegende Keyframes
            if (Math.abs(xxx - xx) < 5)
            {
                int c = Colors.setA(-1, 0.25F);

                // The hint is widened by 2 px on each side, so even two keyframes on the same
                // pixel get a 4 px wide strip.
                context.batcher.fillRect(ecken, matrix, xx - 2, my + trackWidth / 2 + 4, xxx - xx + 4, 2, c, c, c, c);
            }
        }
    }

    /**
     * Zeichnet die Marker einer Kanalzeile: erst alle Raender, dann alle
     * Fuellungen.
     */
    void markerReihen(UIContext context, VertexConsumer builder, Matrix4f matrix, Area area, UIKeyframeSheet sheet, int y)
    {
        // y is the row top; hidden rows and rows entirely above or below the area are skipped.
        if (!this.dope.isVisible(sheet) || y + this.dope.trackHeight < area.y || y > area.ey())
        {
            return;
        }

        List<?> keyframes = sheet.channel.getKeyframes();
        int my = y + (int) this.dope.trackHeight / 2;

        // Outlines for all keyframes go first and fills second, so no later outline is drawn over
        // an earlier fill.
        for (int j = 0; j < keyframes.size(); j++)
        {
            Keyframe<?> frame = (Keyframe<?>) keyframes.get(j);

            this.dope.randMarker(context, builder, matrix, frame, this.dope.keyframes.toGraphX(frame.getTick()), my);
        }

        for (int j = 0; j < keyframes.size(); j++)
        {
            this.dope.fuelleMarker(context, builder, matrix, sheet, j, my);
        }
    }

    /* Spalten-Auswahl */

    /**
     * Waehlt den Keyframe aus und, im Dope Sheet, zusaetzlich alle Keyframes
     * an derselben Position in den Kanaelen der Gruppe unter der Maus.
     */
    public static void spaltenAuswahl(IUIKeyframeGraph graph, UIKeyframeSheet sheet, Keyframe gewaehlt, int mouseY)
    {
        // The clicked keyframe is added in every case; the column extension only applies when the
        // graph is a dope sheet.
        sheet.selection.add(gewaehlt);

        if (graph instanceof UIKeyframeDopeSheet dope)
        {
            dope.flaecheSchmuck().spalte(dope, gewaehlt, mouseY);
        }
    }

    private void spalte(UIKeyframeDopeSheet dope, Keyframe gewaehlt, int mouseY)
    {
        // Only a press on a group header row yields a group; anywhere else nothing beyond the
        // clicked keyframe is added.
        UIKeyframeGroup group = this.gruppeBei(dope.elements, dope.getDopeSheetY(), mouseY);

        if (group == null)
        {
            return;
        }

        List<UIKeyframeSheet> blaetter = new ArrayList<>();

        this.blaetter(group, blaetter);

        float tick = gewaehlt.getTick();

        // x and tick positions are compared as whole pixels, so |difference| < 1 means the same
        // pixel column; keyframes at other ticks that map to that pixel also pass.
        dope.waehle(blaetter, (x, y) -> Math.abs(x.intValue() - dope.keyframes.toGraphX(tick)) < 1);
    }

    private void blaetter(UIKeyframeGroup group, List<UIKeyframeSheet> aus)
    {
        // The summary group takes getSheets directly and does not recurse into its children.
        if (group.summary)
        {
            // Summen-Gruppe umfasst alle Kanaele
            aus.addAll(this.dope.getSheets());

            return;
        }

        for (UIKeyframeElement element : group.children)
        {
            if (element instanceof UIKeyframeSheet blatt)
            {
                aus.add(blatt);
            }
            else if (element instanceof UIKeyframeGroup tiefer)
            {
                this.blaetter(tiefer, aus);
            }
        }
    }

    /**
     * Each element takes getElementHeight pixels, and a group's own row is its first trackHeight
     * pixels with children starting below it. The first group whose header row contains mouseY
     * wins; collapsed groups are not descended into, but their height is still added.
     */
    private UIKeyframeGroup gruppeBei(List<UIKeyframeElement> zeilen, int y, int mouseY)
    {
        for (UIKeyframeElement element : zeilen)
        {
            if (element instanceof UIKeyframeGroup group && mouseY >= y && mouseY < y + this.dope.trackHeight)
            {
                return group;
            }

            if (element instanceof UIKeyframeGroup gruppe && !gruppe.collapsed)
            {
                UIKeyframeGroup tiefer = this.gruppeBei(gruppe.children, y + (int) this.dope.trackHeight, mouseY);

                if (tiefer != null)
                {
                    return tiefer;
                }
            }

            y += this.dope.getElementHeight(element);
        }

        return null;
    }

    /* Treffersuche in Gruppenzeilen */

    Pair<Keyframe, KeyframeType> findInGroup(int mouseX, int mouseY)
    {
        // Returns the diamond hit on a group row, or null when the mouse is over a channel row or
        // no diamond is near.
        return this.sucheZeile(this.dope.elements, this.dope.getDopeSheetY(), mouseX, mouseY);
    }

    private Pair<Keyframe, KeyframeType> sucheZeile(List<UIKeyframeElement> zeilen, int y, int mouseX, int mouseY)
    {
        for (UIKeyframeElement element : zeilen)
        {
            if (element instanceof UIKeyframeGroup group && group.kameraEbene < 0 && mouseY >= y && mouseY < y + this.dope.trackHeight)
            {
                int my = y + (int) this.dope.trackHeight / 2;

                for (Keyframe keyframe : this.sammle(group))
                {
                    // The same edge clamp as the drawing is applied, so a diamond pushed inward at
                    // the border is hit where it is shown; the 3 px thinning in rauten is not
                    // applied here.
                    int x = randKlemme(this.dope.keyframes.toGraphX(keyframe.getTick()), this.dope.keyframes.graphArea);

                    if (UIKeyframeDopeSheet.isNear(x, my, mouseX, mouseY, false))
                    {
                        return new Pair<>(keyframe, KeyframeType.REGULAR);
                    }
                }

                // Once the mouse is inside a group row, a miss ends the search rather than
                // checking later rows.
                return null;
            }

            if (element instanceof UIKeyframeGroup gruppe && !gruppe.collapsed)
            {
                Pair<Keyframe, KeyframeType> tiefer = this.sucheZeile(gruppe.children, y + (int) this.dope.trackHeight, mouseX, mouseY);

                if (tiefer != null)
                {
                    return tiefer;
                }
            }

            y += this.dope.getElementHeight(element);
        }

        return null;
    }

    /**
     * Rueckt eine X-Position, die am Rand des Bereichs liegt, um den
     * Rautenradius nach innen, damit die Raute ganz sichtbar bleibt.
     */
    static int randKlemme(int x, Area area)
    {
        // Example with area.x = 100 and ex = 300: x from 100 to 102 becomes 103, and x from 298 to
        // 300 becomes 297; x outside the area is returned unchanged.
        int r = RAUTE_RADIUS;

        if (x >= area.x && x < area.x + r)
        {
            return area.x + r;
        }

        if (x <= area.ex() && x > area.ex() - r)
        {
            return area.ex() - r;
        }

        return x;
    }

    private void rauten(UIContext context, Matrix4f matrix, Area area, List<Keyframe> alle, int my)
    {
        List<Integer> xs = new ArrayList<>(alle.size());

        for (Keyframe frame : alle)
        {
            int x = this.dope.keyframes.toGraphX(frame.getTick());

            // Keyframes up to 4 px outside are kept; randKlemme leaves those positions unchanged.
            if (x >= area.x - 4 && x <= area.ex() + 4)
            {
                xs.add(randKlemme(x, area));
            }
        }

        if (xs.isEmpty())
        {
            return;
        }

        // Ascending order is required for the spacing check below, which compares each x only with
        // the last one drawn.
        xs.sort(null);

        // Every diamond uses the first keyframe's shape; gruppenZeile only calls this with a
        // non-empty list.
        Keyframe muster = alle.get(0);

        context.batcher.netz(FormPipelines.holen(PrimitiveTopology.QUADS, true, false, false), (ecken) ->
        {
            int rand = 0xFF0F0F0F;
            int fuellung = 0xFF464646;
            // Starts far to the left so the first diamond is always drawn. Example: xs 10, 11, 14,
            // 15 draws 10 and 14, because 11 - 10 and 15 - 14 are below 3.
            int letzt = -100000;

            // Erst die Raender, dann die Fuellungen; Rauten, die weniger als
            // 3 Pixel nach der vorigen liegen, werden uebersprungen
            for (int x : xs)
            {
                if (x - letzt < 3)
                {
                    continue;
                }

                letzt = x;

                UIKeyframeDopeSheet.renderShape(muster, context, ecken, matrix, x, my, 3, rand);
            }

            // Reset so the fill pass picks exactly the positions the outline pass drew.
            letzt = -100000;

            for (int x : xs)
            {
                if (x - letzt < 3)
                {
                    continue;
                }

                letzt = x;

                UIKeyframeDopeSheet.renderShape(muster, context, ecken, matrix, x, my, 2, fuellung);
            }
        }, UIKeyframeDopeSheet.flaeche(area));
    }

    /* Magnet */

    float magnet(float tick, UIContext context)
    {
        // Default variant that also snaps to the cursor and clip edges.
        return this.magnet(tick, context, false);
    }

    /**
     * Rundet den Tick und rastet ihn, wenn der Magnet eingeschaltet ist, auf
     * den naechsten Cursor, Marker, Clip-Rand oder nicht ausgewaehlten
     * Keyframe ein. Ohne Cursor entfallen Cursor und Clip-Raender.
     */
    float magnet(float tick, UIContext context, boolean ohneCursor)
    {
        float roh = tick;

        // Rounding happens even with the magnet off; the snap search uses the rounded tick, while
        // the hold check uses the raw one.
        tick = Math.round(tick);

        if (ZeitleisteZweig.istMagnet() && this.dope.keyframes instanceof UIFilmKeyframes fk && fk.editor != null && fk.editor.getFilm() != null)
        {
            // Pixels per tick are measured over 1000 ticks to keep fractional scale; a zero scale
            // falls back to the rounded tick.
            double proTick = Math.abs(this.dope.keyframes.toGraphX(1000D) - this.dope.keyframes.toGraphX(0D)) / 1000D;

            if (proTick <= 0)
            {
                return tick;
            }

            long jetzt = System.currentTimeMillis();

            // A gap of more than 250 ms between calls drops the old snap point.
            if (jetzt - this.magnetZuletzt > 250)
            {
                this.magnetAktiv = false;
            }

            this.magnetZuletzt = jetzt;

            // Am bisherigen Rastpunkt bleiben, solange die Maus nahe genug ist
            if (this.magnetAktiv)
            {
                // The release radius is 16 px converted to ticks, wider than the 10 px capture
                // radius below, so a snap holds until the mouse moves clearly away. Example:
                // proTick 4 releases at 4 ticks and captures within 2.5.
                if (Math.abs(roh - this.magnetPunkt) < 16D / proTick)
                {
                    this.rastLinie(context, this.magnetPunkt);

                    return this.magnetPunkt;
                }

                this.magnetAktiv = false;
            }

            // Points are shifted by the clip offset into the graph's tick space.
            long versatz = fk.getClipOffset();
            Film film = fk.editor.getFilm();
            List<Float> punkte = new ArrayList<>();

            if (!ohneCursor)
            {
                punkte.add((float) (fk.editor.getCursor() - versatz));
            }

            for (Marker m : film.markers.getList())
            {
                punkte.add((float) (m.tick.get() - versatz));
            }

            if (!ohneCursor)
            {
                for (Clip c : film.camera.get())
                {
                    punkte.add((float) (c.tick.get() - versatz));
                    punkte.add((float) (c.tick.get() + c.duration.get() - versatz));
                }
            }

            for (UIKeyframeSheet sheet : this.dope.getSheets())
            {
                List<?> ks = sheet.channel.getKeyframes();

                for (int j = 0; j < ks.size(); j++)
                {
                    // Selected keyframes are left out because they are the ones being moved.
                    if (!sheet.selection.has(j))
                    {
                        punkte.add(((Keyframe) ks.get(j)).getTick());
                    }
                }
            }

            float best = tick;
            // The starting distance acts as the capture radius of 10 px in ticks. The strict <
            // keeps the earliest point on ties, in the order cursor, markers, clip edges,
            // keyframes.
            double bestAbstand = 10 / proTick;
            boolean gefunden = false;

            for (float p : punkte)
            {
                double abstand = Math.abs(p - tick);

                if (abstand < bestAbstand)
                {
                    bestAbstand = abstand;
                    best = p;
                    gefunden = true;
                }
            }

            if (gefunden)
            {
                this.magnetAktiv = true;
                this.magnetPunkt = best;

                this.rastLinie(context, best);
            }

            // Without a hit this is the rounded tick; a hit may return a fractional keyframe tick.
            return best;
        }

        // Turning the magnet off also clears any held snap point.
        this.magnetAktiv = false;

        return tick;
    }

    /**
     * Zeichnet die senkrechte Hilfslinie am Rastpunkt.
     */
    private void rastLinie(UIContext context, float punkt)
    {
        // A null context lets callers snap without drawing the guide line.
        if (context == null)
        {
            return;
        }

        int sx = this.dope.keyframes.toGraphX(punkt);
        int y1 = this.dope.keyframes.graphArea.y;
        int y2 = this.dope.keyframes.graphArea.ey();
        int a = 0xFFC24D;

        // A wider translucent box under a narrower, more opaque one.
        context.batcher.box(sx - 2, y1, sx + 3, y2, Colors.setA(a, 0.2F));
        context.batcher.box(sx - 1, y1, sx + 2, y2, Colors.setA(a, 0.85F));
    }

    /* Sammeln */

    List<Keyframe> sammle(UIKeyframeGroup group)
    {
        // Keyframes are appended per sheet without sorting or removing duplicates.
        List<Keyframe> alle = new ArrayList<>();

        if (group.summary)
        {
            for (UIKeyframeSheet sheet : this.dope.getSheets())
            {
                alle.addAll(sheet.channel.getKeyframes());
            }

            return alle;
        }

        this.sammle(group.children, alle);

        return alle;
    }

    private void sammle(List<UIKeyframeElement> elements, List<Keyframe> alle)
    {
        for (UIKeyframeElement element : elements)
        {
            if (element instanceof UIKeyframeSheet sheet)
            {
                alle.addAll(sheet.channel.getKeyframes());
            }
            else if (element instanceof UIKeyframeGroup group)
            {
                this.sammle(group.children, alle);
            }
        }
    }
}
