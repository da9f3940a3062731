package braridor.bbs_mod.ui.film;

import com.selladex.nano.NanoFlaeche;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.utils.UI;

/**
 * Seitenleiste des Viewports: rechts ein schmaler Reiterstreifen, links
 * daneben der Inhalt des aktiven Reiters. Eingefahren bleibt nur ein Griff
 * zum Ausfahren.
 *
 * Reiter registrieren sich global ueber {@link #anmelden(String,Supplier)}.
 */
public class UISeitenleiste extends UIElement
{
    private static final int STREIFEN = 22;

    /**
     * The map is created lazily, and insertion order is tab order. Registering a name again
     * replaces its factory in place.
     */
    private static Map<String, Supplier<UIElement>> reiter;

    private String aktiv = "";
    private String gebautFuer = "";
    private boolean offen = false;

    private final UIElement streifen = new UIElement();
    private final UIElement inhalt = new UIElement();
    private UIElement gezeigt;

    /** Meldet einen Reiter an: Name + Fabrik fuer seinen Inhalt. */
    public static void anmelden(String name, Supplier<UIElement> bauer)
    {
        reiter().put(name, bauer);
    }

    public static Map<String, Supplier<UIElement>> reiter()
    {
        if (reiter == null)
        {
            reiter = new LinkedHashMap<>();
        }

        return reiter;
    }

    public UISeitenleiste()
    {
        this.streifen.column(2).stretch().padding(3);
        this.streifen.setVisible(true);

        this.add(this.inhalt, this.streifen);
    }

    /** Oeffnet den benannten Reiter (faltet den Streifen bei Bedarf aus). */
    public void show(String name)
    {
        if (!reiter().containsKey(name))
        {
            throw new IllegalArgumentException("Unknown viewport tool: " + name);
        }

        this.aktiv = name;
        this.offen = true;
        this.aktualisiere();
    }

    @Override
    public void render(UIContext context)
    {
        this.aktualisiere();
        super.render(context);
    }

    /** Baut den Streifen und (bei Bedarf) den Inhalt des aktiven Reiters neu auf. */
    public void aktualisiere()
    {
        // This is a fingerprint of tab names, the active tab and the open state. While it matches,
        // the tree is kept and only the shown content refreshes.
        String kennung = String.join("|", reiter().keySet()) + "#" + this.aktiv + "#" + this.offen;
        if (kennung.equals(this.gebautFuer))
        {
            /* Der Reiter-Baum bleibt stehen, die Reiter-Oberflaeche zieht nach */
            if (this.gezeigt instanceof Auffrischbar anzeige)
            {
                anzeige.auffrischen();
            }

            return;
        }

        this.streifen.relative(this).x(1F, -STREIFEN).y(0).w(STREIFEN).h(1F);
        this.inhalt.relative(this).x(0).y(0).w(1F, -STREIFEN).h(1F);
        this.gebautFuer = kennung;

        this.streifen.removeAll();

        // The content is made afresh below; the surfaces of the old one free their GPU objects.
        for (NanoFlaeche flaeche : this.inhalt.getChildren(NanoFlaeche.class))
        {
            flaeche.freigeben();
        }

        this.inhalt.removeAll();

        List<String> namen = new ArrayList<>(reiter().keySet());
        if (namen.isEmpty())
        {
            // With no tabs registered the whole sidebar is hidden.
            this.setVisible(false);
            return;
        }

        this.setVisible(true);

        if (!namen.contains(this.aktiv))
        {
            // An active name that is no longer registered falls back to the first tab.
            this.aktiv = namen.get(0);
        }

        if (!this.offen)
        {
            /* Eingefahren: nur der Griff zum Ausfahren */
            this.streifen.add(new UIButton(IKey.raw("<"), (UIButton b) ->
            {
                this.offen = true;
                // Clearing the fingerprint forces a full rebuild.
                this.gebautFuer = "";
                this.aktualisiere();
            }));

            this.inhalt.setVisible(false);
            // When collapsed, the element shrinks to just the strip at the right edge.
            this.x(1F, -STREIFEN).w(STREIFEN);
            this.resize();

            return;
        }

        /* Ausgefahren: je ein Reiterknopf pro angemeldetem Reiter */
        for (String name : namen)
        {
            UIReiterKnopf reiterKnopf = new UIReiterKnopf(name, (b) ->
            {
                // Clicking the active tab while open closes the strip. Clicking any tab while
                // closed, or another tab, opens it.
                this.offen = !this.offen || !name.equals(this.aktiv);
                this.aktiv = name;
                this.gebautFuer = "";
                this.aktualisiere();
            });
            reiterKnopf.aktiv = name.equals(this.aktiv);
            // A tab is at least 28 high, else 6 per character plus 16, so "Render" gives 52.
            reiterKnopf.h(Math.max(28, name.length() * 6 + 16));
            this.streifen.add(reiterKnopf);
        }

        this.inhalt.setVisible(true);

        if (this.getParent() != null)
        {
            /* Breite: halbe Elternbreite, mindestens 82, hoechstens 202 */
            int haelfte = Math.max(this.getParent().area.w / 2, 82);
            // Width is half the parent width within 82..202: parent 300 gives 150, 100 gives 82,
            // 600 gives 202.
            int breite = Math.min(202, haelfte);
            this.x(1F, -breite).w(breite);
        }

        // Each rebuild makes a fresh content instance, and a null result leaves the area empty.
        UIElement panel = reiter().get(this.aktiv).get();
        this.gezeigt = panel;

        if (panel != null)
        {
            UIElement roll = UI.scrollView(4, 4, panel);
            roll.relative(this.inhalt).x(0).y(0).w(1F).h(1F);
            this.inhalt.add(roll);
        }

        this.resize();
    }

    /**
     * Vertrag für Reiterinhalte, die nachziehen sollen, ohne bei jedem
     * Render neu gebaut zu werden.
     */
    public interface Auffrischbar
    {
        void auffrischen();
    }
}
