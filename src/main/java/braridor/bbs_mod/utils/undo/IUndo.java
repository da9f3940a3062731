package braridor.bbs_mod.utils.undo;

/**
 * Ein rueckgaengig machbarer Schritt auf einem Kontext (z. B. dem Film).
 */
public interface IUndo<T>
{
    /**
     * Danach nimmt dieser Schritt keine spaeteren Schritte mehr in sich auf.
     */
    IUndo<T> noMerging();

    /**
     * Ob der spaeter gemachte Schritt {@code undo} in diesen aufgenommen werden kann.
     */
    boolean isMergeable(IUndo<T> undo);

    /**
     * Nimmt den spaeter gemachten Schritt in diesen auf (nur nach {@link #isMergeable}).
     */
    void merge(IUndo<T> undo);

    void undo(T context);

    void redo(T context);
}
