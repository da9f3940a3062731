/*
 * Groups several undo steps into one, copying the given list so later changes to the caller's list
 * don't reach it. Undo runs the steps from last to first so each sees the state its own redo left
 * behind, while redo runs them first to last. Merging works pairwise by position.
 */
package braridor.bbs_mod.utils.undo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mehrere Schritte als ein Schritt: rueckgaengig in umgekehrter Reihenfolge, wiederholt in der
 * urspruenglichen.
 */
public class CompoundUndo<T> implements IUndo<T>
{
    private final List<IUndo<T>> undos;
    private boolean mergeable = true;

    public CompoundUndo(List<IUndo<T>> undos)
    {
        this.undos = new ArrayList<>(undos);
    }

    public List<IUndo<T>> getUndos()
    {
        return Collections.unmodifiableList(this.undos);
    }

    @Override
    public IUndo<T> noMerging()
    {
        this.mergeable = false;

        return this;
    }

    /**
     * Nur ein Verbund gleicher Groesse, dessen Schritte paarweise aufgenommen werden koennen.
     */
    @Override
    public boolean isMergeable(IUndo<T> undo)
    {
        // Merging needs equal step counts, e.g. two compounds of three steps each, and each step
        // at position i must accept its counterpart; noMerging blocks only this compound, not its
        // inner steps.
        if (!this.mergeable || !(undo instanceof CompoundUndo<T> compound) || compound.undos.size() != this.undos.size())
        {
            return false;
        }

        for (int i = 0; i < this.undos.size(); i++)
        {
            if (!this.undos.get(i).isMergeable(compound.undos.get(i)))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public void merge(IUndo<T> undo)
    {
        // This unchecked cast relies on isMergeable having returned true before merge is called.
        CompoundUndo<T> compound = (CompoundUndo<T>) undo;

        for (int i = 0; i < this.undos.size(); i++)
        {
            this.undos.get(i).merge(compound.undos.get(i));
        }
    }

    @Override
    public void undo(T context)
    {
        for (int i = this.undos.size() - 1; i >= 0; i--)
        {
            this.undos.get(i).undo(context);
        }
    }

    @Override
    public void redo(T context)
    {
        for (IUndo<T> undo : this.undos)
        {
            undo.redo(context);
        }
    }
}
