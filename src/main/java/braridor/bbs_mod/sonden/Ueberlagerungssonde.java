package braridor.bbs_mod.sonden;

/**
 * Erlaubt einem Satelliten, eine Überlagerung vorübergehend auszuschalten und danach wiederherzustellen.
 */
public interface Ueberlagerungssonde
{
    public static final Ueberlagerungssonde NICHTS = new Ueberlagerungssonde() {};

    /**
     * Schaltet die Überlagerung aus. Der Rückgabewert wird nachher an {@link #wiederherstellen}
     * übergeben.
     */
    default boolean ausschalten() { return false; }

    /**
     * With NICHTS, ausschalten returns false and this ignores it, so nothing is switched.
     */
    default void wiederherstellen(boolean vorher) {}
}
