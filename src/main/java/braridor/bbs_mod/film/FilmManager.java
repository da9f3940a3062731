/*
 * Turns a stored film id and its map data into a Film for the folder-based repository that
 * FolderManager runs.
 */
package braridor.bbs_mod.film;

import java.io.File;
import java.util.function.Supplier;

import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.utils.repos.FolderManager;

/**
 * Filme als JSON-Dateien {@code <Kennung>.json} in einem Ordner.
 */
public class FilmManager extends FolderManager<Film>
{
    public FilmManager(Supplier<File> folder)
    {
        super(folder);
    }

    @Override
    public Film createData(String id, MapType data)
    {
        Film film = new Film();

        film.setId(id);

        // Without stored data the film keeps the defaults its constructor set up.
        if (data != null)
        {
            film.fromData(data);
        }

        return film;
    }
}
