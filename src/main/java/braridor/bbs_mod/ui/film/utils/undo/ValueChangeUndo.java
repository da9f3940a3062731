package braridor.bbs_mod.ui.film.utils.undo;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.utils.DataPath;
import braridor.bbs_mod.utils.undo.IUndo;

/**
 * Ein geaenderter Wert des Films: sein Pfad unter dem Film und seine gespeicherte Form davor und
 * danach. Rueckgaengig und Wiederholen lesen die jeweilige Form in den Wert an diesem Pfad ein.
 * Aufeinanderfolgende Aenderungen desselben Pfads werden zu einer, bis {@link #noMerging()}.
 */
public class ValueChangeUndo implements IUndo<ValueGroup>
{
    public final DataPath name;
    public BaseType oldValue;
    public BaseType newValue;
    /** Zustand der Oberflaeche vor und nach der Aenderung (optional). */
    public MapType uiBefore;
    public MapType uiAfter;

    private boolean mergeable = true;

    public ValueChangeUndo(DataPath name, BaseType oldValue, BaseType newValue)
    {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** Keeps the state of the editor's whole element tree after the change. */
    public void cacheAfter(UIElement editor)
    {
        this.uiAfter = editor.getRoot().collectAllUndoData();
    }

    @Override
    public IUndo<ValueGroup> noMerging()
    {
        this.mergeable = false;

        return this;
    }

    @Override
    public boolean isMergeable(IUndo<ValueGroup> undo)
    {
        return this.mergeable && undo instanceof ValueChangeUndo change && change.name.equals(this.name);
    }

    /**
     * Der spaetere Schritt endet, wo dieser beginnt: der alte Wert bleibt, der neue wird seiner.
     */
    @Override
    public void merge(IUndo<ValueGroup> undo)
    {
        ValueChangeUndo change = (ValueChangeUndo) undo;

        this.newValue = change.newValue;
        this.uiAfter = change.uiAfter;
    }

    @Override
    public void undo(ValueGroup context)
    {
        this.apply(context, this.oldValue);
    }

    @Override
    public void redo(ValueGroup context)
    {
        this.apply(context, this.newValue);
    }

    private void apply(ValueGroup context, BaseType data)
    {
        if (context == null || data == null)
        {
            return;
        }

        BaseValue value = context.findRecursively(this.name);

        if (value != null)
        {
            /* A copy, so later edits of the value never reach the data kept here */
            value.fromData(data.copy());
        }
    }
}
