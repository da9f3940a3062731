package braridor.bbs_mod.ui.framework.elements.input.drag;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.graphics.window.Window;
import braridor.bbs_mod.ui.utils.GizmoDrag;
import braridor.bbs_mod.utils.Axis;

/**
 * Picks an axis or plane with the middle button during editing, from the mouse direction relative
 * to a stored screen origin.
 */
public class MittelklickAchse
{
    /** Die Mittelmaustaste. */
    public static final int MITTELTASTE = 2;

    private final Wirt wirt;

    private boolean waehlend;
    private boolean ebene;

    /** Der Zug, mit dem die Achsenwahl gestartet wurde. */
    private GizmoDrag zug;

    /** Zuletzt erzwungene Achse und Ebene; nur Aenderungen werden weitergereicht. */
    private Axis letzteAchse;
    private boolean letzteEbene;

    /** Bildschirmpunkt, gegen den die Mausrichtung gemessen wird. */
    private int ursprungX;
    private int ursprungY;
    private boolean hatUrsprung;

    public MittelklickAchse(Wirt wirt)
    {
        this.wirt = wirt;
    }

    /** Ob gerade mit der Mittelmaustaste gewaehlt wird. */
    public boolean istWaehlend()
    {
        return this.waehlend;
    }

    /** Ursprung der Richtung, {@code -1} solange keiner da ist. */
    public int ursprungX()
    {
        return this.hatUrsprung ? this.ursprungX : -1;
    }

    public int ursprungY()
    {
        return this.hatUrsprung ? this.ursprungY : -1;
    }

    /** Die beiden anderen Achsen, die mit der gegebenen eine Ebene bilden. */
    public static Axis[] ebenenPaar(Axis achse)
    {
        // The pairs follow the cycle X, Y, Z, and default covers Z.
        switch (achse)
        {
            case X: return new Axis[] {Axis.Y, Axis.Z};
            case Y: return new Axis[] {Axis.Z, Axis.X};
            default: return new Axis[] {Axis.X, Axis.Y};
        }
    }

    /** Bearbeitungsstart: Zustand verwerfen und den Ursprung setzen. */
    public void bearbeitungBegonnen(int mausX, int mausY)
    {
        this.zuruecksetzen();
        this.ursprungVersetzen(mausX, mausY);
    }

    /** Ursprung versetzen; nur gueltige Mauspositionen zaehlen als Ursprung. */
    public void ursprungVersetzen(int mausX, int mausY)
    {
        this.ursprungX = mausX;
        this.ursprungY = mausY;
        // A negative coordinate leaves no origin, so neuWaehlen does nothing until a valid
        // position is set.
        this.hatUrsprung = mausX >= 0 && mausY >= 0;
    }

    public void bearbeitungBeendet()
    {
        this.zuruecksetzen();
    }

    /**
     * Mausdruck. Ein Mittelklick startet die Wahl, ein zweiter beendet sie;
     * mit Shift wird eine Ebene statt einer Achse gewaehlt.
     */
    public boolean maustasteGedrueckt(int taste, int mausX, int mausY)
    {
        if (taste != MITTELTASTE || !this.istScharf())
        {
            return false;
        }

        // A second press ends the pick. Releasing the button ends it as well, so
        // press-hold-release also ends it.
        if (this.waehlend)
        {
            this.waehlend = false;
            this.zug = null;

            return true;
        }

        this.waehlend = true;
        // Shift is sampled once at the press and holds for the whole pick.
        this.ebene = Window.isShiftPressed();
        this.zug = this.wirt.achsenwahlZug();

        this.neuWaehlen(mausX, mausY);

        return true;
    }

    public boolean maustasteLosgelassen(int taste)
    {
        if (taste == MITTELTASTE && this.waehlend)
        {
            this.waehlend = false;
            this.zug = null;

            return true;
        }

        return false;
    }

    /** Bewegung waehrend der Wahl: die Achse neu gegen den Ursprung bestimmen. */
    public void bildAktualisieren(int mausX, int mausY)
    {
        if (!this.waehlend || !this.istScharf())
        {
            return;
        }

        this.neuWaehlen(mausX, mausY);
    }

    private void neuWaehlen(int mausX, int mausY)
    {
        if (!this.hatUrsprung || mausX < 0 || mausY < 0)
        {
            return;
        }

        Axis achse = AchsenNaehe.naechsteAchse(
            this.zug, this.wirt.raum(), mausX - this.ursprungX, mausY - this.ursprungY
        );

        if (achse == null)
        {
            return;
        }

        // Only changes are forwarded. Ending a pick does not clear letzteAchse, so a new pick
        // landing on the same axis forwards nothing until zuruecksetzen.
        if (achse == this.letzteAchse && this.ebene == this.letzteEbene)
        {
            return;
        }

        this.letzteAchse = achse;
        this.letzteEbene = this.ebene;
        this.wirt.aufAchseZwingen(achse, this.ebene);
    }

    private boolean istScharf()
    {
        // The setting and a running edit are both required. If editing stops mid-pick, updates
        // stop while waehlend stays true.
        return BBSSettings.transformMiddleClickAxis.get() && this.wirt.istBearbeitung();
    }

    private void zuruecksetzen()
    {
        this.waehlend = false;
        this.ebene = false;
        this.zug = null;
        this.letzteAchse = null;
        this.letzteEbene = false;
        this.hatUrsprung = false;
    }

    /** Lieferant von Bearbeitungszustand, Zug und Raum fuer die Achsenwahl. */
    public interface Wirt
    {
        /** Ob gerade eine Bearbeitung laeuft. */
        boolean istBearbeitung();

        /** Der Zug, gegen den die Achse gewaehlt wird. */
        GizmoDrag achsenwahlZug();

        TransformSpace raum();

        /** Die gewaehlte Achse (oder Ebene) sperren. */
        void aufAchseZwingen(Axis achse, boolean ebene);
    }
}
