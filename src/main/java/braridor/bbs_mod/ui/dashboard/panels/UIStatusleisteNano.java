/*
 * Draws a status bar along the bottom edge onto a vector-drawing surface that calls back into
 * zeichnen. Each frame, render finds the active film panel and works out which film area is under
 * the mouse. It folds the film id, cursor, that area and the first hint label into one key, and
 * asks the surface to repaint only when that key changes. lage() picks the hint pairs from the
 * film state, checked in a fixed priority order, and reads the area that render stored, so render
 * must set it before a repaint draws. zeichnen lays out the hints from left to right, then the F3
 * hint, then the right-aligned film path if it fits.
 */
package braridor.bbs_mod.ui.dashboard.panels;

import com.selladex.nano.NanoFlaeche;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * Statusleiste am unteren Rand: links zeigt sie, was die linke Maustaste JETZT tut, Rechts-
 * klick und Mitte dahinter - und zwar je nachdem, WO der Mauszeiger steht und was im Film
 * gerade laeuft. Dahinter der Hinweis auf die Befehlssuche (F3), rechts der Film, der gerade
 * offen ist.
 */
public class UIStatusleisteNano extends UIElement
{
    /**
     * Surface covering the whole element, with zeichnen as its draw callback; render calls
     * neuMalen on it whenever the state key changes.
     */
    private final NanoFlaeche flaeche;

    /**
     * Last state key. It starts empty, and every key built in render is non-empty, so the first
     * render always requests a repaint.
     */
    private String stand = "";

    public UIStatusleisteNano()
    {
        this.flaeche = new NanoFlaeche(this::zeichnen);
        this.flaeche.relative(this).x(0).y(0).w(1F).h(1F);
        this.add(this.flaeche);
    }

    private static UIFilmPanel filmPanel()
    {
        // Null when there is no dashboard or its active panel is not a film panel; every caller in
        // this class checks for null.
        return BBSModClient.getDashboard() == null ? null
            : BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel p ? p : null;
    }

    /**
     * Der Bereich des Film-Panels unter dem Mauszeiger, je Bild neu ermittelt.
     */
    private String bereich = "";

    private String bereichBei(UIContext context, UIFilmPanel panel)
    {
        int mx = context.mouseX;
        int my = context.mouseY;

        if (panel == null)
        {
            return "";
        }

        // Checks run in this order and the first area containing the mouse wins, so an overlap
        // resolves to the earlier area. Each check guards against null editors, and the first two
        // also require the editor to be visible.
        if (panel.replayEditor != null && panel.replayEditor.isVisible() && panel.replayEditor.keyframeEditor != null && panel.replayEditor.keyframeEditor.view.area.isInside(mx, my))
        {
            return "dope";
        }

        if (panel.cameraEditor != null && panel.cameraEditor.isVisible() && panel.cameraEditor.clips.area.isInside(mx, my))
        {
            return "clips";
        }

        if (panel.replayEditor != null && panel.replayEditor.replaysList != null && panel.replayEditor.replaysList.outliner.area.isInside(mx, my))
        {
            return "outliner";
        }

        if (panel.replayEditor != null && panel.replayEditor.replayProperties != null && panel.replayEditor.replayProperties.propsNano.area.isInside(mx, my))
        {
            return "props";
        }

        return "";
    }

    @Override
    public void render(UIContext context)
    {
        UIFilmPanel panel = filmPanel();
        this.bereich = this.bereichBei(context, panel);

        // The key includes the first hint label, so switching to flying, controlling or playback
        // repaints even when film, cursor and area stay the same; for example, starting playback
        // turns "Select" into "Pause".
        String jetzt = panel == null || panel.getData() == null ? "-" : panel.getData().getId() + "|" + panel.getCursor() + "|" + this.bereich + "|" + this.lage()[0][1];

        if (!jetzt.equals(this.stand))
        {
            this.stand = jetzt;
            this.flaeche.neuMalen();
        }

        super.render(context);
    }

    /**
     * Ein Maussymbol fuer die Leiste: ein Koerper mit Linie und - markiert - dem Knopf.
     */
    private static void maussymbol(long vg, float cx, float cy, float k, String art)
    {
        // The body is 8 by 11 units scaled by k; the divider sits just above its middle, and the
        // filled top part marks the pressed button.
        float bw = 8F * k;
        float bh = 11F * k;

        com.selladex.nano.NanoStifte.rahmen(vg, cx - bw / 2, cy - bh / 2, bw, bh, 3.5F * k, 1F * k, 0x616161);
        com.selladex.nano.NanoStifte.linie(vg, cx - bw / 2, cy - 1F * k, cx + bw / 2, cy - 1F * k, 1F * k, 0x616161);

        float th = 4.5F * k;

        // "maus-l" fills the left half and "maus-r" the right half; any other value, such as
        // "maus-m", gets a 2k-wide strip in the middle.
        if ("maus-l".equals(art))
        {
            com.selladex.nano.NanoStifte.flaeche(vg, cx - bw / 2 + 1F * k, cy - bh / 2 + 1F * k, bw / 2 - 1.5F * k, th, 1F * k, 0x9c9c9c);
        }
        else if ("maus-r".equals(art))
        {
            com.selladex.nano.NanoStifte.flaeche(vg, cx + 0.5F * k, cy - bh / 2 + 1F * k, bw / 2 - 1.5F * k, th, 1F * k, 0x9c9c9c);
        }
        else
        {
            com.selladex.nano.NanoStifte.flaeche(vg, cx - 1F * k, cy - bh / 2 + 1F * k, 2F * k, th, 1F * k, 0x9c9c9c);
        }
    }

    private String[][] lage()
    {
        UIFilmPanel panel = filmPanel();

        if (panel == null)
        {
            // Each pair is {symbol, label}, where the symbol is "maus-l", "maus-r", "maus-m", or
            // "taste:" followed by a key caption that is drawn in a chip.
            return new String[][] {{"maus-l", "Select"}, {"maus-r", "Menu"}};
        }

        // Modes win in this order: flying, controlling an actor, then playback; only when none of
        // them applies does the area under the mouse decide.
        if (panel.isFlying())
        {
            return new String[][] {{"maus-m", "Look"}, {"taste:W A S D", "Move"}, {"taste:Shift", "Faster"}};
        }

        if (panel.getController() != null && panel.getController().isControlling())
        {
            // The leave-control caption is looked up from the key binding each time lage() runs.
            return new String[][] {{"maus-l", "Move actor"}, {"maus-r", "Menu"}, {"taste:" + braridor.bbs_mod.ui.utils.keys.KeyCodes.getName(braridor.bbs_mod.ui.Keys.FILM_CONTROLLER_TOGGLE_CONTROL.getMainKey()), "Leave control"}};
        }

        if (panel.isRunning())
        {
            return new String[][] {{"taste:Space", "Pause"}, {"maus-l", "Scrub"}, {"maus-m", "Orbit"}};
        }

        switch (this.bereich)
        {
            case "dope": return new String[][] {{"maus-l", "Select / add key"}, {"maus-r", "Menu"}, {"maus-m", "Pan view"}};
            case "clips": return new String[][] {{"maus-l", "Select / move clip"}, {"maus-r", "Menu"}, {"maus-m", "Pan view"}};
            case "outliner": return new String[][] {{"maus-l", "Select replay"}, {"maus-r", "Replay menu"}};
            case "props": return new String[][] {{"maus-l", "Toggle / edit"}, {"maus-l", "Drag fields to change values"}};
            default: return new String[][] {{"maus-l", "Select"}, {"maus-r", "Menu"}, {"maus-m", "Orbit"}};
        }
    }

    private void zeichnen(long vg, int b, int h, float mausX, float mausY, NanoFlaeche f)
    {
        // Scale is clamped to at least 1, so the layout never shrinks below its base size.
        float k = Math.max(1F, f.skala());

        com.selladex.nano.NanoStifte.flaeche(vg, 0, 0, b, h, 0, 0x191919);

        float y = h / 2F;
        float x = 12F * k;

        // was die Maustasten JETZT tun - je nachdem, wo der Mauszeiger steht
        for (String[] hw : this.lage())
        {
            // Key entries drop the six-character "taste:" prefix; the chip is the caption width
            // plus 10k, and x moves past it plus a 6k gap.
            if (hw[0].startsWith("taste:"))
            {
                String taste = hw[0].substring(6);
                float tb = com.selladex.nano.NanoDesign.breite(taste, 9.5F * k) + 10 * k;

                com.selladex.nano.NanoStifte.widget(vg, x, h / 2F - 6.5F * k, tb, 13F * k, 3F * k, 0x2c2c2c, k);
                com.selladex.nano.NanoStifte.textInBox(vg, "bold", 9.5F * k, x + 5 * k, h / 2F, 0xc6c6c6, taste);
                x += tb + 6 * k;
            }
            else
            {
                // Mouse symbols are centred 5k to the right of x and take 14k of width.
                maussymbol(vg, x + 5 * k, h / 2F, k, hw[0]);
                x += 14 * k;
            }

            com.selladex.nano.NanoStifte.text(vg, "sans", 10.5F * k, x, y, 0x9c9c9c, hw[1], null);
            // Each label is followed by a 16k gap before the next entry.
            x += com.selladex.nano.NanoDesign.breite(hw[1], 10.5F * k) + 16 * k;
        }

        // die Befehlssuche (F3)
        float f3B = com.selladex.nano.NanoDesign.breite("F3", 9.5F * k) + 10 * k;

        com.selladex.nano.NanoStifte.widget(vg, x, h / 2F - 6.5F * k, f3B, 13F * k, 3F * k, 0x2c2c2c, k);
        com.selladex.nano.NanoStifte.textMitte(vg, "bold", 9.5F * k, x + f3B / 2, h / 2F, 0xc6c6c6, "F3");
        x += f3B + 6 * k;
        com.selladex.nano.NanoStifte.text(vg, "sans", 10.5F * k, x, y, 0x9c9c9c, "Command search", null);
        x += com.selladex.nano.NanoDesign.breite("Command search", 10.5F * k);

        // rechts: der Film, der gerade offen ist
        UIFilmPanel panel = filmPanel();
        String rechts = "BBS 26.2";

        if (panel != null && panel.getData() != null)
        {
            rechts = "films/" + panel.getData().getId() + ".bbs     BBS 26.2";
        }

        float rb = com.selladex.nano.NanoDesign.breite(rechts, 10.5F * k);

        // The right text is drawn only if it, plus 20k, fits into what remains after the F3 hint,
        // otherwise it is dropped entirely. For example, with k 1, b 800, x 500 and rb 200, 220 <
        // 300, so it is drawn at 800 - 200 - 12 = 588.
        if (rb + 20 * k < b - x)
        {
            com.selladex.nano.NanoStifte.text(vg, "sans", 10.5F * k, b - rb - 12 * k, y, 0x616161, rechts, null);
        }
    }
}
