package braridor.bbs_mod.ui.film.utils.undo;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;
import braridor.bbs_mod.utils.DataPath;
import braridor.bbs_mod.utils.undo.CompoundUndo;
import braridor.bbs_mod.utils.undo.IUndo;
import braridor.bbs_mod.utils.undo.UndoManager;

import org.lwjgl.glfw.GLFW;

/**
 * Undo des Filmeditors: nimmt jede Aenderung eines Werts des Films als {@link ValueChangeUndo}
 * auf (Pfad unter dem Film, gespeicherte Form davor und danach) und traegt die seit dem letzten
 * {@link #submitUndo()} gesammelten Aenderungen als einen Schritt in den {@link UndoManager} ein.
 *
 * <p>Die Aenderungen erfaehrt es ueber die Vor-/Nach-Meldungen der Werte, die jeden Vorfahren
 * erreichen: der Film reicht sie an seinen {@link Film.Beobachter} weiter. Aendert sich ein Wert, dessen
 * Vorfahr schon in Aenderung ist, deckt dessen Schritt ihn mit ab.</p>
 */
public class FilmUndoHandler
{
    public static final KeyCombo UNDO = new KeyCombo("film_undo", IKey.raw("Undo"), GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_LEFT_CONTROL);
    public static final KeyCombo REDO = new KeyCombo("film_redo", IKey.raw("Redo"), GLFW.GLFW_KEY_Y, GLFW.GLFW_KEY_LEFT_CONTROL);

    private final Lauscher lauscher = new Lauscher();
    /** Werte, deren Aenderung laeuft: Tiefe der Klammerung und gespeicherte Form davor. */
    private final Map<BaseValue, Integer> tiefe = new IdentityHashMap<>();
    private final Map<BaseValue, BaseType> davor = new IdentityHashMap<>();
    private final List<IUndo<ValueGroup>> wartend = new ArrayList<>();

    private final Runnable nachSprung;
    private UndoManager<ValueGroup> manager = new UndoManager<>();
    private ValueGroup film;
    private boolean eintragen;

    /**
     * @param nachSprung laeuft nach jedem Rueckgaengig/Wiederholen (auch aus dem Verlauf), damit
     *     die Editoren die eingelesenen Werte zeigen
     */
    public FilmUndoHandler(Runnable nachSprung)
    {
        this.nachSprung = nachSprung;
    }

    /**
     * Beobachtet diesen Film (oder keinen) mit einem neuen, leeren Verlauf.
     */
    public void setFilm(ValueGroup film)
    {
        if (this.film != null && this.film.beobachter == this.lauscher)
        {
            this.film.beobachter = null;
        }

        this.film = film;
        this.tiefe.clear();
        this.davor.clear();
        this.wartend.clear();
        this.manager = new UndoManager<>();
        this.manager.addStackListener(() ->
        {
            if (!this.eintragen && this.nachSprung != null)
            {
                this.nachSprung.run();
            }
        });

        if (film != null)
        {
            film.beobachter = this.lauscher;
        }
    }

    public ValueGroup getFilm()
    {
        return this.film;
    }

    public UndoManager<ValueGroup> getUndoManager()
    {
        return this.manager;
    }

    /**
     * Traegt die gesammelten Aenderungen als einen Schritt ein (eine einzelne als sie selbst,
     * mehrere als Verbund); ohne Aenderungen nichts.
     */
    public void submitUndo()
    {
        if (this.wartend.isEmpty())
        {
            return;
        }

        this.wartend.forEach(this::vorEintrag);

        IUndo<ValueGroup> undo = this.wartend.size() == 1 ? this.wartend.get(0) : new CompoundUndo<>(this.wartend);

        this.wartend.clear();
        this.eintragen = true;

        try
        {
            this.manager.pushUndo(undo);
        }
        finally
        {
            this.eintragen = false;
        }
    }

    /** Laeuft fuer jede gesammelte Aenderung, bevor sie eingetragen wird. */
    protected void vorEintrag(IUndo<ValueGroup> undo)
    {}

    /**
     * Traegt Gesammeltes ein; danach nimmt der letzte Schritt keine weiteren mehr auf.
     */
    public void markLastUndoNoMerging()
    {
        this.submitUndo();
        this.manager.markLastUndoNoMerging();
    }

    public boolean undo()
    {
        this.submitUndo();

        return this.film != null && this.manager.undo(this.film);
    }

    public boolean redo()
    {
        this.submitUndo();

        return this.film != null && this.manager.redo(this.film);
    }

    private boolean inAenderung(BaseValue value)
    {
        for (BaseValue v = value; v != null; v = v.getParent())
        {
            if (this.tiefe.containsKey(v))
            {
                return true;
            }
        }

        return false;
    }

    private void vorher(BaseValue changed)
    {
        if (this.film == null)
        {
            return;
        }

        Integer t = this.tiefe.get(changed);

        if (t != null)
        {
            this.tiefe.put(changed, t + 1);

            return;
        }

        if (this.inAenderung(changed))
        {
            return;
        }

        BaseType data = changed.toData();

        this.tiefe.put(changed, 1);
        this.davor.put(changed, data == null ? null : data.copy());
    }

    private void nachher(BaseValue changed)
    {
        Integer t = this.tiefe.get(changed);

        if (t == null)
        {
            return;
        }

        if (t > 1)
        {
            this.tiefe.put(changed, t - 1);

            return;
        }

        this.tiefe.remove(changed);

        BaseType alt = this.davor.remove(changed);
        BaseType neu = changed.toData();
        DataPath path = this.film == null ? null : changed.getRelativePath(this.film);

        if (path == null || alt == null || neu == null || BaseType.equals(alt, neu))
        {
            return;
        }

        ValueChangeUndo undo = new ValueChangeUndo(path, alt, neu.copy());
        IUndo<ValueGroup> letzte = this.wartend.isEmpty() ? null : this.wartend.get(this.wartend.size() - 1);

        if (letzte != null && letzte.isMergeable(undo))
        {
            letzte.merge(undo);
        }
        else
        {
            this.wartend.add(undo);
        }
    }

    /**
     * Hoert die Aenderungen des Films.
     */
    private class Lauscher implements Film.Beobachter
    {
        @Override
        public void vorher(BaseValue changed)
        {
            FilmUndoHandler.this.vorher(changed);
        }

        @Override
        public void nachher(BaseValue changed)
        {
            FilmUndoHandler.this.nachher(changed);
        }
    }
}
