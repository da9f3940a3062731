package braridor.bbs_mod.sonden;

/**
 * Was ein Satellit über den Klick wissen will.
 */
public interface Klicksonde
{
    /**
     * Default slot value. Both callbacks do nothing.
     */
    public static final Klicksonde NICHTS = new Klicksonde() {};

    /** Das angegebene Element hat den Klick angenommen. */
    default void angenommenVon(Object element) {}

    /** Der Klick ist abgeschlossen. */
    default void abgeschlossen(int x, int y, int knopf) {}
}
