package braridor.bbs_mod.ui.film.replays;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.cubic.ik.RigCtrl;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.UISeitenleiste;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.utils.UI;

/**
 * Lagen-Knoepfe fuer die Seitenleiste: je ein runder Knopf pro Lage, in der
 * Reihenfolge aus den Rig-Lagen. Die Farbe zeigt den Zustand (an / aus).
 *
 * Aufgebaut wird nur, wenn sich die Lagen-Namen aendern.
 */
public class UIRigLagen extends UIElement implements UISeitenleiste.Auffrischbar
{
    /**
     * Stays empty until the first build. With no layers the joined name key is also empty, so
     * nothing is built.
     */
    private String gebautFuer = "";

    public UIRigLagen()
    {
        column().vertical().stretch();
    }

    @Override
    public void auffrischen()
    {
        this.aktualisiere();
    }

    /** Baut die Knopfzeilen neu — wenn sich die Lagen geaendert haben. */
    public void aktualisiere()
    {
        Map<String, Boolean> lagen = RigCtrl.lagen();
        // The key holds only the names, e.g. "arm.L|arm.R", and not the on/off state. Toggling a
        // layer alone never changes it.
        String kennung = String.join("|", lagen.keySet());

        if (kennung.equals(this.gebautFuer))
        {
            return;
        }

        this.gebautFuer = kennung;
        // Old rows are dropped before the new ones are added, so rows never pile up across
        // rebuilds.
        this.removeAll();

        for (List<RigCtrl.Lage> zeile : this.zeilen())
        {
            UIElement reihe = UI.row(2);

            // A row number with no layers becomes an 8 px gap rather than a zero-height row.
            if (zeile.isEmpty())
            {
                /* Leere Zeile: nur ein Abstand */
                reihe.h(8);
            }

            for (RigCtrl.Lage lage : zeile)
            {
                reihe.add(this.knopf(lage.name(), lage.titel()));
            }

            this.add(reihe);
        }

        // The row count may have changed, so enclosing scroll views must learn the new height.
        neuEinmessen(this);
    }

    /** Misst die Eltern hinauf bis zur naechsten ScrollView neu. */
    static void neuEinmessen(UIElement panel)
    {
        UIElement oben = panel;

        // If no parent exists, oben stays the panel itself; otherwise it ends as the topmost
        // ancestor.
        for (UIElement p = panel.getParent(); p != null; p = p.getParent())
        {
            oben = p;

            // Stops at the nearest scroll view. Clamping after the resize keeps the offset inside
            // content that may now be shorter.
            if (p instanceof UIScrollView roll)
            {
                /* Erst neu abmessen, danach klemmen. */
                roll.resize();
                roll.scroll.clamp();
                return;
            }
        }

        /* Keine ScrollView: die oberste Ebene neu abmessen. */
        oben.resize();
    }

    /** Knopfzeilen nach den Zeilennummern der Lagen; ohne Nummern nach Namenspaaren. */
    private List<List<RigCtrl.Lage>> zeilen()
    {
        List<RigCtrl.Lage> info = RigCtrl.lagenReihen();
        int hoechste = 0;

        // A row number of 0 means "no row". The highest number decides between numbered rows and
        // name pairs.
        for (RigCtrl.Lage l : info)
        {
            hoechste = Math.max(hoechste, l.zeile());
        }

        if (hoechste == 0)
        {
            /* Keine Zeilennummern: nach links/rechts-Paaren gruppieren */
            List<List<RigCtrl.Lage>> raus = new ArrayList<>();

            // Fallback rows follow the order of the layer map, and the name doubles as the title.
            for (List<String> zeile : UIRigLagen.paare(new ArrayList<>(RigCtrl.lagen().keySet())))
            {
                List<RigCtrl.Lage> reihe = new ArrayList<>();

                for (String name : zeile)
                {
                    reihe.add(new RigCtrl.Lage(name, 0, name));
                }

                raus.add(reihe);
            }

            return raus;
        }

        /* Zeilen 1..hoechste, jede mit ihren Lagen */
        List<List<RigCtrl.Lage>> raus = new ArrayList<>();

        // Layers with row 0 or below are left out here. Gaps make empty rows: with rows 1 and 3
        // only, row 2 becomes a spacer.
        for (int z = 1; z <= hoechste; z++)
        {
            List<RigCtrl.Lage> reihe = new ArrayList<>();

            for (RigCtrl.Lage l : info)
            {
                if (l.zeile() == z)
                {
                    reihe.add(l);
                }
            }

            raus.add(reihe);
        }

        return raus;
    }

    /** Gruppiert Namen, die sich nur in ".L"/".R" unterscheiden, in eine Zeile. */
    private static List<List<String>> paare(List<String> namen)
    {
        Map<String, List<String>> zeilen = new java.util.LinkedHashMap<>();

        for (String name : namen)
        {
            // Every occurrence is replaced, so "arm.L" and "arm.R" share the key "arm.@", while
            // "spine" stays alone.
            String schluessel = name
                .replace(".L", ".@")
                .replace(".R", ".@");

            // The LinkedHashMap keeps rows in the order in which a key was first seen.
            zeilen.computeIfAbsent(schluessel, (k) -> new ArrayList<>()).add(name);
        }

        return new ArrayList<>(zeilen.values());
    }

    private UIButton knopf(String name, String titel)
    {
        // Layers missing from the map count as visible.
        boolean an = RigCtrl.lagen().getOrDefault(name, true);
        UIButton b = new UIRundKnopf(IKey.raw(titel), (x) ->
        {
            // Reads the state at click time rather than the captured colour state, so a stale
            // button still flips correctly.
            RigCtrl.schalteLage(name, !RigCtrl.lagen().getOrDefault(name, true));
            // Toggling leaves the names unchanged, so the key is cleared to force a rebuild with
            // new colours and tooltips.
            this.gebautFuer = "";
            this.aktualisiere();
        });

        /* Blau an, grau aus */
        b.color(an ? 0x4772b3 : 0x3a3a3a);
        b.tooltip(IKey.raw(an ? name + " — visible, click to hide"
                                 : name + " — hidden, click to show"));

        return b;
    }
}
