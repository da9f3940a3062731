/*
 * Serves IRepository from a local FolderManager by calling it directly and passing each result
 * straight to the consumer on the calling thread, so every callback has run before the method
 * returns.
 */
package braridor.bbs_mod.utils.repos;

import java.util.Collection;
import java.util.function.Consumer;

import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.settings.values.core.ValueGroup;

/**
 * Ablage ueber einen lokalen Ordner; die Rueckrufe kommen sofort.
 */
public class FolderManagerRepository<T extends ValueGroup> implements IRepository<T>
{
    private final FolderManager<T> manager;

    public FolderManagerRepository(FolderManager<T> manager)
    {
        this.manager = manager;
    }

    @Override
    public void requestKeys(Consumer<Collection<String>> consumer)
    {
        consumer.accept(this.manager.getKeys());
    }

    @Override
    public void load(String id, Consumer<T> consumer)
    {
        // The consumer receives null when the file is missing or unreadable, just as
        // FolderManager.load returns it.
        consumer.accept(this.manager.load(id));
    }

    @Override
    public void create(String id, MapType data, Consumer<T> consumer)
    {
        consumer.accept(this.manager.create(id, data));
    }

    @Override
    public void save(String id, MapType data)
    {
        this.manager.save(id, data);
    }
}
