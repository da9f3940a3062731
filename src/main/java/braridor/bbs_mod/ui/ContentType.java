package braridor.bbs_mod.ui;

import java.util.function.Supplier;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.utils.repos.FolderManagerRepository;
import braridor.bbs_mod.utils.repos.IRepository;

/**
 * A kind of data the dashboard edits, with the repository it is loaded from and saved to.
 */
public class ContentType
{
    public static final ContentType FILMS = new ContentType(ContentType::getFilmsRepository);

    private static IRepository<Film> films;

    private final Supplier<IRepository<? extends ValueGroup>> repository;

    public ContentType(Supplier<IRepository<? extends ValueGroup>> repository)
    {
        this.repository = repository;
    }

    @SuppressWarnings("unchecked")
    public <T extends ValueGroup> IRepository<T> getRepository()
    {
        return (IRepository<T>) this.repository.get();
    }

    /** The films: JSON files in {@code films} next to the editor's assets folder. */
    public static IRepository<Film> getFilmsRepository()
    {
        if (films == null)
        {
            films = new FolderManagerRepository<>(BBSMod.getFilms());
        }

        return films;
    }
}
