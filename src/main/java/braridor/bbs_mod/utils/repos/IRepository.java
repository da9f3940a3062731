package braridor.bbs_mod.utils.repos;

import java.util.Collection;
import java.util.function.Consumer;

import braridor.bbs_mod.data.types.MapType;

/**
 * Ablage gespeicherter Daten nach Kennung. Antworten kommen ueber Rueckrufe, damit eine Ablage
 * auch entfernt (ueber das Netz) liegen kann.
 */
public interface IRepository<T>
{
    /**
     * Liefert alle Kennungen.
     */
    void requestKeys(Consumer<Collection<String>> consumer);

    /**
     * Liefert die Daten zur Kennung, oder {@code null}, wenn es keine gibt.
     */
    void load(String id, Consumer<T> consumer);

    /**
     * Legt neue Daten an (mit {@code data}, wenn nicht {@code null}), speichert sie und liefert
     * sie.
     */
    void create(String id, MapType data, Consumer<T> consumer);

    void save(String id, MapType data);
}
