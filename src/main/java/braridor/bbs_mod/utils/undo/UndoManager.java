package braridor.bbs_mod.utils.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stapel der Schritte mit Cursor: {@link #getCurrentUndoIndex()} ist der zuletzt ausgefuehrte
 * Schritt (-1: keiner). Eintraege dahinter lassen sich wiederholen, bis ein neuer Schritt sie
 * verwirft. Stapel-Zuhoerer erfahren jede Aenderung von Stapel oder Cursor.
 */
public class UndoManager<T>
{
    private final List<IUndo<T>> undos = new ArrayList<>();
    private final List<Runnable> stackListeners = new ArrayList<>();
    private final int limit;
    private int index = -1;

    public UndoManager()
    {
        this(0);
    }

    /**
     * @param limit hoechste Zahl an Schritten; 0 oder weniger: unbegrenzt
     */
    public UndoManager(int limit)
    {
        this.limit = limit;
    }

    /**
     * Die Liste selbst (nicht eine Kopie).
     */
    public List<IUndo<T>> getUndos()
    {
        return this.undos;
    }

    public int getCurrentUndoIndex()
    {
        return this.index;
    }

    public int getTotalUndos()
    {
        return this.undos.size();
    }

    /**
     * Traegt einen ausgefuehrten Schritt ein: Wiederholbares hinter dem Cursor faellt weg, und
     * kann der letzte Schritt den neuen aufnehmen, wird er aufgenommen statt angehaengt.
     */
    public void pushUndo(IUndo<T> undo)
    {
        while (this.undos.size() > this.index + 1)
        {
            this.undos.remove(this.undos.size() - 1);
        }

        IUndo<T> last = this.index >= 0 ? this.undos.get(this.index) : null;

        if (last != null && last.isMergeable(undo))
        {
            last.merge(undo);
        }
        else
        {
            this.undos.add(undo);

            if (this.limit > 0 && this.undos.size() > this.limit)
            {
                this.undos.remove(0);
            }

            this.index = this.undos.size() - 1;
        }

        this.notifyStack();
    }

    /**
     * Der letzte Schritt nimmt keine weiteren mehr auf.
     */
    public void markLastUndoNoMerging()
    {
        if (this.index >= 0 && this.index < this.undos.size())
        {
            this.undos.get(this.index).noMerging();
        }
    }

    public boolean undo(T context)
    {
        if (this.index < 0 || this.index >= this.undos.size())
        {
            return false;
        }

        IUndo<T> undo = this.undos.get(this.index);

        this.index -= 1;
        undo.undo(context);
        this.notifyStack();

        return true;
    }

    public boolean redo(T context)
    {
        if (this.index + 1 >= this.undos.size())
        {
            return false;
        }

        this.index += 1;
        this.undos.get(this.index).redo(context);
        this.notifyStack();

        return true;
    }

    public void addStackListener(Runnable listener)
    {
        if (!this.stackListeners.contains(listener))
        {
            this.stackListeners.add(listener);
        }
    }

    public void removeStackListener(Runnable listener)
    {
        this.stackListeners.remove(listener);
    }

    private void notifyStack()
    {
        for (Runnable listener : new ArrayList<>(this.stackListeners))
        {
            listener.run();
        }
    }
}
