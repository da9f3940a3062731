package braridor.bbs_mod.ui.film.utils.undo;

import java.util.ArrayList;
import java.util.function.Supplier;

import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.UIUtils;
import braridor.bbs_mod.utils.undo.UndoManager;

/**
 * Undo-Verlaufs-Liste des Filmeditors. Ein Klick auf einen Eintrag macht so lange rückgängig
 * bzw. wiederholt, bis der Undo-Index dem geklickten Eintrag entspricht.
 */
public class UIUndoHistory extends UIElement
{
    private final Supplier<UndoManager<ValueGroup>> undoManager;
    private final UIUndoList<ValueGroup> list;

    private UndoManager<ValueGroup> boundManager;
    /**
     * The sentinels -1 and MIN_VALUE never equal a real size or index, so the first sync after
     * binding updates both.
     */
    private int lastSize = -1;
    private int lastIndex = Integer.MIN_VALUE;

    /** Wird bei Stapeländerungen gesetzt; die Liste wird dann beim nächsten Zeichnen abgeglichen. */
    private boolean dirty = true;

    /**
     * Held in a field so the same instance can be removed from the manager later. It only marks
     * the list for the next render.
     */
    private final Runnable stackAbo = () -> this.dirty = true;

    /**
     * @param undoManager liefert den aktuellen Undo-Manager (kann sich ändern oder {@code null} sein)
     * @param context der Kontext, auf den Rückgängig/Wiederholen angewendet wird
     * @param onApplied optional, wird nach dem Anwenden aufgerufen
     */
    public UIUndoHistory(Supplier<UndoManager<ValueGroup>> undoManager, Supplier<ValueGroup> context, Runnable onApplied)
    {
        this.undoManager = undoManager;
        this.list = new UIUndoList<>(null);
        this.list.callback = (l) ->
        {
            UndoManager<ValueGroup> manager = this.getUndoManager();

            if (manager == null)
            {
                return;
            }

            // Each step moves the manager by one entry; clicking entry 2 from index 5 takes three
            // undos. The loop relies on undo lowering and redo raising the current index.
            int index = this.list.getIndex();

            while (manager.getCurrentUndoIndex() != index)
            {
                if (manager.getCurrentUndoIndex() > index)
                {
                    manager.undo(context.get());
                }
                else
                {
                    manager.redo(context.get());
                }
            }

            if (onApplied != null)
            {
                onApplied.run();
            }

            UIUtils.playClick();
        };

        this.list.full(this);
        this.add(this.list);
    }

    public UndoManager<ValueGroup> getUndoManager()
    {
        return this.undoManager.get();
    }

    @Override
    public void render(UIContext context)
    {
        // Syncing before drawing makes the frame show the manager's current stack.
        this.syncFromManager();

        super.render(context);
    }

    /**
     * Bindet sich an den aktuellen Manager und gleicht Liste, Scrollposition und Auswahl
     * mit dessen Stapel ab.
     */
    private void syncFromManager()
    {
        UndoManager<ValueGroup> manager = this.getUndoManager();

        if (manager == null)
        {
            // Unbinding happens only once. The listener is detached and the list emptied until a
            // manager appears again.
            if (this.boundManager != null)
            {
                this.boundManager.removeStackListener(this.stackAbo);
                this.boundManager = null;
                this.lastSize = -1;
                this.lastIndex = Integer.MIN_VALUE;
                this.list.setList(new ArrayList<>());
                this.list.deselect();
            }

            return;
        }

        // On a manager switch the listener moves to the new manager, and the sentinels and dirty
        // flag force a full resync.
        if (manager != this.boundManager)
        {
            if (this.boundManager != null)
            {
                this.boundManager.removeStackListener(this.stackAbo);
            }

            manager.addStackListener(this.stackAbo);
            this.boundManager = manager;
            this.lastSize = -1;
            this.lastIndex = Integer.MIN_VALUE;
            this.dirty = true;
            this.list.setList(manager.getUndos());
        }

        // No stack change has been signalled since the last sync.
        if (!this.dirty)
        {
            return;
        }

        this.dirty = false;

        int size = manager.getTotalUndos();
        int index = manager.getCurrentUndoIndex();

        if (size != this.lastSize)
        {
            /* Nur mitscrollen, wenn die Liste vorher schon ganz unten stand. */
            boolean warUnten = this.lastSize < 0 || this.list.scroll.getScroll() >=
                this.list.scroll.scrollSize - this.list.scroll.area.h - this.list.scroll.scrollItemSize;

            this.lastSize = size;

            // update must come first so scrollSize reflects the new size before scrolling to it.
            this.list.update();

            if (warUnten)
            {
                this.list.scroll.setScroll(this.list.scroll.scrollSize);
            }
        }

        if (index != this.lastIndex)
        {
            this.lastIndex = index;

            this.list.setIndex(index);
        }
    }
}
