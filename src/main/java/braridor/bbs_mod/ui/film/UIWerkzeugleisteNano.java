package braridor.bbs_mod.ui.film;

import com.selladex.nano.NanoBausteine;
import com.selladex.nano.NanoBilder;
import com.selladex.nano.NanoFlaeche;
import com.selladex.nano.NanoStifte;
import com.selladex.nano.NanoSymbole;

import java.util.function.Function;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.buttons.UIIcon;
import braridor.bbs_mod.ui.framework.elements.context.UIContextMenu;

/**
 * Schwebende Werkzeugleiste des Viewports als EIN {@link NanoFlaeche}-Element. Die Knöpfe
 * liegen in einer Spalte, oder in mehreren, wenn sie sonst nicht in die Höhe des Elternelements
 * passen. Mit nur einer Spalte bekommen die Aufnahme-Knöpfe eine Lücke davor.
 *
 * <p>Klicks und Kontextmenüs laufen über das jeweilige {@link UIIcon} der Vorschau; die
 * Zeichnung übernimmt nur NanoVG.</p>
 */
public class UIWerkzeugleisteNano extends UIElement {
    /**
     * Button square size and padding in unscaled pixels; layout math works in these, drawing
     * multiplies them by the surface scale.
     */
    private static final int KNOPF = 26;
    private static final int RAND = 3;

    private final UIFilmPreview preview;
    private final NanoFlaeche flaeche;

    /** holen liefert das {@code UIIcon}, das den Klick ausführt und das Kontextmenü kennt */
    private record Knopf(String symbol, String titel, int farbe,
            Function<UIFilmPreview, UIIcon> holen) {
        UIIcon ziel(UIFilmPreview p) { return this.holen.apply(p); }
    }

    /**
     * Breite der Leiste mit einer Spalte.
     */
    public static int breite() { return 32; }

    /**
     * Höhe der Leiste für die gegebene Zahl an Knöpfen und Lücken.
     */
    public static int hoehe(int knoepfe, int luecken) {
        // Padding above and below, plus the buttons, plus one padding-sized gap each. For example,
        // 8 buttons and 1 gap give 6 + 208 + 3 = 217.
        return RAND * 2 + knoepfe * KNOPF + luecken * RAND;
    }

    private static int trennung() { return 6; }
    private static int versatz() { return 7; }

    private static Knopf[] knoepfe()
    {
        return new Knopf[] {
            new Knopf("control", "Control", 0xCFCFCF, (p) -> p.control),
            new Knopf("fly", "Fly mode", 0xCFCFCF, (p) -> p.flight),
            new Knopf("teleport", "Teleport to camera", 0xCFCFCF, (p) -> p.teleport),
            new Knopf("persp", "Perspective", 0xCFCFCF, (p) -> p.perspective),
            new Knopf("onion", "Onion skin", 0xCFCFCF, (p) -> p.onionSkin),
            new Knopf("path", "Motion path", 0xCFCFCF, (p) -> p.motionPath),
            new Knopf("rec", "Record replay", 0xE58F89, (p) -> p.recordReplay),
            new Knopf("camera", "Record video", 0xCFCFCF, (p) -> p.recordVideo),
        };
    }

    private int spalten() {
        // Usable height is the parent's height minus 7 px at top and bottom; without a parent it
        // is 0, which means one column.
        float platz = this.getParent() == null ? 0F : this.getParent().area.h - versatz() * 2F;
        int knoepfe = knoepfe().length;

        if (platz <= 0) return 1;

        /* So viele Spalten, wie nötig sind, damit alle Knöpfe in die Höhe passen */
        int passt = Math.max(1, (int) (platz / KNOPF));

        return Math.max(1, (knoepfe + passt - 1) / passt);
    }

    public UIWerkzeugleisteNano(UIFilmPreview preview) {
        this.preview = preview;

        this.flaeche = new NanoFlaeche(this::zeichnen);
        this.flaeche.relative(this).x(0).y(0).w(1F).h(1F);
        // The zone id reported on right-click is the button title, which is what openNativeContext
        // matches on.
        this.flaeche.beimRechtsklick((id, punkt) -> this.openNativeContext(id));
        this.add(this.flaeche);
    }

    private void openNativeContext(String id)
    {
        for (Knopf button : knoepfe())
        {
            // Buttons are matched by title, so titles must stay unique or only the first match
            // gets its menu.
            if (!button.titel.equals(id))
            {
                continue;
            }

            UIIcon target = button.ziel(this.preview);
            UIContextMenu menu = target.createContextMenu(this.getContext());

            // A null or empty menu is not opened; the loop still ends at the matched button.
            if (menu != null && !menu.isEmpty())
            {
                this.getContext().setContextMenu(menu);
            }

            return;
        }
    }

    @Override
    public void afterResizeApplied() {
        super.afterResizeApplied();

        int spalten = this.spalten();
        // Buttons per column, rounded up. With 2 columns that is 4, giving w = 6 + 52 = 58 and h =
        // 6 + 104 = 110.
        int jeSpalte = (knoepfe().length + spalten - 1) / spalten;

        this.area.w = RAND * 2 + spalten * KNOPF;
        // A single column gets one extra padding for the gap before the recording buttons: 6 + 208
        // + 3 = 217, the same as hoehe(8, 1).
        this.area.h = RAND * 2 + jeSpalte * KNOPF
                + (spalten == 1 ? RAND : 0);
    }

    /**
     * Zeichnet Hintergrund, Knöpfe und Tooltip. Mit einer Spalte liegt vor den Knöpfen ab
     * {@link #trennung()} eine Lücke.
     */
    private void zeichnen(long vg, int breite, int hoehe, float mausX, float mausY, NanoFlaeche f) {
        float k = Math.max(1F, f.skala());

        /* Hintergrund der Leiste */
        NanoStifte.flaecheArgb(vg, 0, 0, breite, hoehe, 6F * k, 0xD9121212);

        float y = RAND * k;
        float gr = KNOPF * k;
        float x = RAND * k;
        Knopf[] alle = knoepfe();
        int spalten = this.spalten();
        int jeSpalte = (alle.length + spalten - 1) / spalten;

        for (int i = 0; i < alle.length; i++) {
            // Buttons fill each column top to bottom before moving to the next column.
            int spalte = i / jeSpalte;
            int reihe = i % jeSpalte;
            // The gap only appears in a single column and starts at row index 6, the first
            // recording button; it must match the extra height added in afterResizeApplied.
            float luecke = spalten == 1 && reihe >= trennung() ? RAND * k : 0F;

            knopf(vg, f, x + spalte * gr, y + reihe * gr + luecke, gr, k, alle[i].symbol,
                    alle[i].titel, alle[i].ziel(this.preview), alle[i].farbe);
        }

        /* Tooltip des Knopfs unter dem Zeiger */
        NanoBausteine.tooltip(vg, breite, hoehe, k, f.tooltipFaellig());
    }

    private float knopf(long vg, NanoFlaeche f, float x, float y, float gr, float k,
            String symbol, String titel, UIIcon ziel) {
        return this.knopf(vg, f, x, y, gr, k, symbol, titel, ziel, 0xCFCFCF);
    }

    private float knopf(long vg, NanoFlaeche f, float x, float y, float gr, float k,
            String symbol, String titel, UIIcon ziel, int farbe) {
        if (f.istHover(titel)) {
            NanoStifte.flaecheArgb(vg, x, y, gr, gr, 4F * k, 0x22FFFFFF);
        }

        // A bitmap symbol is tried first; if NanoBilder reports it could not draw one, the vector
        // symbol is drawn in the button colour.
        if (!NanoBilder.symbol(vg, symbol, x + gr / 2F, y + gr / 2F, gr * 0.82F, 1F)) {
            NanoSymbole.symbol(vg, symbol, x + gr / 2F, y + gr / 2F, farbe, k);
        }

        // A button without a target is still drawn and highlighted on hover, but gets no click
        // zone.
        if (ziel != null) {
            /* Klick löst das UIIcon selbst aus */
            f.zone(titel, x, y, gr, gr, ziel::clickItself);
        }

        // Returns the y just below this button.
        return y + gr;
    }

    private float vollbild(long vg, NanoFlaeche f, float x, float y, float gr, float k) {
        UIDashboard dash = BBSModClient.getDashboardIfCreated();
        UIFilmPanel panel = dash != null && dash.panels.panel instanceof UIFilmPanel p
                ? p : null;
        // The button stays highlighted while the panel is maximised, not only on hover.
        boolean max = panel != null && panel.istMaximiert();

        if (max || f.istHover("Fullscreen")) {
            NanoStifte.flaecheArgb(vg, x, y, gr, gr, 4F * k, max ? 0x664772B3 : 0x22FFFFFF);
        }

        NanoSymbole.symbol(vg, "voll", x + gr / 2F, y + gr / 2F, max ? 0xFFFFFF : 0xCFCFCF, k);

        // Without an open film panel there is nothing to maximise, so no click zone is registered.
        if (panel != null) {
            f.zone("Fullscreen", x, y, gr, gr, () -> panel.flaecheMaximieren("preview"));
        }

        return y + gr;
    }
}
