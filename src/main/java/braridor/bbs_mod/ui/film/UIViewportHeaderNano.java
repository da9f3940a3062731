/*
 * Draws the toolbar above the film preview on a Nano surface. The left side holds a perspective
 * block, an edit-mode label chosen by whether the camera editor is visible, and three menu labels.
 * The right side holds tool buttons laid out from right to left, where each helper draws at the
 * given x and returns the x of the next slot. Clicks reach the preview's UIIcon buttons through
 * named surface zones, and the surface repaints explicitly only when the film panel's running
 * state flips. The tooltip is drawn last so it covers the buttons.
 */
package braridor.bbs_mod.ui.film;

import com.selladex.nano.NanoBausteine;
import com.selladex.nano.NanoDesign;
import com.selladex.nano.NanoFlaeche;
import com.selladex.nano.NanoStifte;
import com.selladex.nano.NanoSymbole;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.buttons.UIIcon;

/**
 * Die Nano-Zeichnung der Leiste über der Vorschau: links Perspektive,
 * Bearbeitungsmodus und Menüs; rechts Vollbild, Aufnahme, Raster und
 * Perspektive. Klicks laufen über {@link NanoFlaeche#zone}.
 */
public class UIViewportHeaderNano extends UIElement
{
    private final UIFilmPreview preview;
    private final NanoFlaeche flaeche;
    /**
     * Running state seen at the last repaint; it starts out false.
     */
    private boolean letzterLauf;

    public UIViewportHeaderNano(UIFilmPreview preview)
    {
        this.preview = preview;
        this.flaeche = new NanoFlaeche(this::zeichnen);
        this.flaeche.relative(this).x(0).y(0).w(1F).h(1F);
        this.add(this.flaeche);
    }

    @Override
    public void render(UIContext context)
    {
        // Only a change in the panel's running state forces a repaint from here.
        boolean laeuft = this.laeuft();
        if (laeuft != this.letzterLauf)
        {
            this.letzterLauf = laeuft;
            this.flaeche.neuMalen();
        }
        super.render(context);
    }

    private void zeichnen(long vg, int breite, int hoehe, float mausX, float mausY, NanoFlaeche flaeche)
    {
        // Scale is at least 1, and every size and offset below is multiplied by it.
        float faktor = Math.max(1F, flaeche.skala());
        NanoStifte.flaeche(vg, 0, 0, breite, hoehe, 0, 0x2B2B2B);
        /* Links: Perspektiv-Block mit Pfeil */
        float x = 6 * faktor;
        NanoStifte.widget(vg, x, (hoehe - 22 * faktor) / 2, 37 * faktor, 22 * faktor, 4 * faktor, 0x3D3D3D, faktor);
        NanoSymbole.symbol(vg, "persp", x + 11 * faktor, hoehe / 2F, 0xE0E0E0, faktor);
        NanoSymbole.pfeilAb(vg, x + 28 * faktor, hoehe / 2F, 0x9C9C9C, faktor);
        // Steps past the 37-unit block plus a 6-unit gap.
        x += 43 * faktor;
        /* Bearbeitungsmodus (Text + Pfeil) */
        boolean kamera = BBSModClient.getDashboard() != null
            && BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel filmPanel
            && filmPanel.cameraEditor != null && filmPanel.cameraEditor.isVisible();
        String modus = kamera ? "Camera Edit" : "Replay Edit";
        // The mode box is sized to its text plus 26 units, which leaves room for the padding and
        // the arrow drawn 9 units from its right edge.
        float mw = NanoDesign.breite(modus, 11 * faktor) + 26 * faktor;
        NanoStifte.widget(vg, x, (hoehe - 22 * faktor) / 2, mw, 22 * faktor, 4 * faktor, 0x3D3D3D, faktor);
        NanoStifte.textInBox(vg, "sans", 11 * faktor, x + 9 * faktor, hoehe / 2F, 0xE0E0E0, modus);
        NanoSymbole.pfeilAb(vg, x + mw - 9 * faktor, hoehe / 2F, 0x9C9C9C, faktor * 0.8F);
        x += mw + 8 * faktor;
        trenner(vg, x, hoehe, faktor);
        x += 8 * faktor;
        /* Menüs der Vorschau (View / Replay / Camera) */
        for (String menue : new String[] {"View", "Replay", "Camera"})
        {
            float mb = NanoDesign.breite(menue, 11 * faktor) + 14 * faktor;
            // Hover is tested directly against the mouse position. These menus register no zone,
            // so they highlight but have no click action here.
            boolean ueber = mausX >= x && mausX < x + mb && mausY >= 0 && mausY < hoehe;
            if (ueber)
            {
                NanoStifte.widget(vg, x, 3 * faktor, mb, hoehe - 6 * faktor, 4 * faktor, 0x3D3D3D, faktor);
            }
            NanoStifte.textInBox(vg, "sans", 11 * faktor, x + 7 * faktor, hoehe / 2F, ueber ? 0xE0E0E0 : 0x9C9C9C, menue);
            x += mb;
        }
        /* Rechts: Werkzeugknöpfe, von rechts nach links */
        float rx = breite - 6 * faktor - 22 * faktor;
        UIFilmPanel fp = BBSModClient.getDashboard() != null
            && BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel p ? p : null;
        /* Vollbild-Schalter des Viewports */
        boolean max = fp != null && fp.istMaximiert();
        if (max)
        {
            NanoStifte.widget(vg, rx, (hoehe - 20 * faktor) / 2, 22 * faktor, 20 * faktor, 4 * faktor, 0x4772B3, faktor);
        }
        else if (flaeche.istHover("voll"))
        {
            NanoStifte.widget(vg, rx, (hoehe - 20 * faktor) / 2, 22 * faktor, 20 * faktor, 4 * faktor, 0x3D3D3D, faktor);
        }
        NanoSymbole.symbol(vg, "voll", rx + 11 * faktor, hoehe / 2F, max ? 0xFFFFFF : 0x9C9C9C, faktor * 0.85F);
        // The full-screen icon is drawn even without a film panel, but it only becomes clickable
        // when a panel exists.
        if (fp != null)
        {
            flaeche.zone("voll", rx, (hoehe - 20 * faktor) / 2, 22 * faktor, 20 * faktor,
                () -> fp.flaecheMaximieren("preview"));
        }
        rx -= 22 * faktor;
        rx = this.aufnahmeRueck(vg, flaeche, rx, hoehe, faktor, "rec", "Replay aufnehmen", this.preview.recordReplay);
        // The record helper has already moved rx one slot left of the record button, so adding 18
        // units places the divider 4 units left of that button. The 8-unit gap that follows keeps
        // the next button clear of the divider.
        trenner(vg, rx + 18 * faktor, hoehe, faktor);
        rx -= 8 * faktor;
        // With a null target, this button is drawn and hover-highlighted but registers no zone, so
        // clicking it does nothing.
        rx = this.knopfRueck(vg, flaeche, rx, hoehe, faktor, "raster", "Raster", null);
        // Leftmost button, so the returned x is not needed.
        this.knopfRueck(vg, flaeche, rx, hoehe, faktor, "persp", "Perspektive", this.preview.perspective);
        /* Tooltip zuletzt: liegt über den Knöpfen */
        NanoBausteine.tooltip(vg, breite, hoehe, faktor, flaeche.tooltipFaellig());
    }

    private float knopfRueck(long vg, NanoFlaeche flaeche, float x, float hoehe, float faktor, String symbol, String titel, UIIcon ziel)
    {
        this.knopf(vg, flaeche, x, hoehe, faktor, symbol, titel, ziel, false);
        // Moves one 22-unit slot to the left. Passing false for an means these buttons never show
        // the active fill.
        return x - 22 * faktor;
    }

    private float aufnahmeRueck(long vg, NanoFlaeche flaeche, float x, float hoehe, float faktor, String symbol, String titel, UIIcon ziel)
    {
        this.aufnahme(vg, flaeche, x, hoehe, faktor, symbol, titel, ziel);
        return x - 22 * faktor;
    }

    private boolean laeuft()
    {
        return BBSModClient.getDashboard() != null
            && BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel filmPanel
            && filmPanel.isRunning();
    }

    private static void trenner(long vg, float x, float hoehe, float faktor)
    {
        NanoStifte.linie(vg, x, hoehe / 2F - 7 * faktor, x, hoehe / 2F + 7 * faktor, 1 * faktor, 0x3A3A3A);
    }

    private float knopf(long vg, NanoFlaeche flaeche, float x, float hoehe, float faktor, String symbol, String titel, UIIcon ziel, boolean an)
    {
        float bw = 22 * faktor;
        float bh = 20 * faktor;
        float y = (hoehe - bh) / 2;
        // Hover and zone both use the title as id, so two buttons with the same title would share
        // a zone.
        boolean ueber = flaeche.istHover(titel);
        if (an)
        {
            NanoStifte.widget(vg, x, y, bw, bh, 4 * faktor, 0x4772B3, faktor);
        }
        else if (ueber)
        {
            NanoStifte.widget(vg, x, y, bw, bh, 4 * faktor, 0x3D3D3D, faktor);
        }
        NanoSymbole.symbol(vg, symbol, x + bw / 2, hoehe / 2F, an ? 0xFFFFFF : 0xE0E0E0, faktor);
        if (ziel != null) flaeche.zone(titel, x, y, bw, bh, ziel::clickItself);
        return x + bw;
    }

    private float aufnahme(long vg, NanoFlaeche flaeche, float x, float hoehe, float faktor, String symbol, String titel, UIIcon ziel)
    {
        float bw = 22 * faktor;
        float bh = 20 * faktor;
        float y = (hoehe - bh) / 2;
        // The record button has only a hover fill and no active state.
        if (flaeche.istHover(titel)) NanoStifte.flaeche(vg, x, y, bw, bh, 4 * faktor, 0x4A2523);
        NanoSymbole.symbol(vg, symbol, x + bw / 2, hoehe / 2F, 0xE58F89, faktor);
        if (ziel != null) flaeche.zone(titel, x, y, bw, bh, ziel::clickItself);
        return x + bw;
    }
}
