package braridor.bbs_mod.ui.film.utils.undo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.utils.undo.IUndo;
import braridor.bbs_mod.utils.undo.UndoManager;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verbindet die Filmverwaltung mit dem {@link UndoJournal} und prueft, ob die gespeicherte
 * Undo-Historie aktiv ist.
 */
public final class UndoPersistence
{
    private UndoPersistence()
    {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/undo-persistence");

    /* Dateiendung der Undo-Dateien */
    private static final String EXTENSION = ".undo";

    /* Nur aktiv, wenn die Einstellung an ist und eine Einzelspielerwelt laeuft */
    private static boolean aktiv()
    {
        if (BBSSettings.editorPersistentUndo == null || !BBSSettings.editorPersistentUndo.get())
        {
            return false;
        }

        Minecraft mc = Minecraft.getInstance();

        return mc != null && mc.hasSingleplayerServer();
    }

    /**
     * Liefert die Undo-Datei eines Films im Ordner "undo" neben dem Filmordner, oder null.
     */
    public static File datei(String filmId)
    {
        // Null or empty ids give no file, and callers then skip loading and saving.
        if (filmId == null || filmId.isEmpty())
        {
            return null;
        }

        File filme = BBSMod.getFilms() == null ? null : BBSMod.getFilms().getFolder();

        if (filme == null || filme.getParentFile() == null)
        {
            return null;
        }

        // Example: films in `X/films` store their history as `X/undo/<id>.undo`.
        File weltraum = new File(filme.getParentFile(), "undo");

        return new File(weltraum, filmId + EXTENSION);
    }

    /**
     * SHA-256 der gespeicherten Filmdatei, oder null, wenn sie nicht lesbar ist.
     */
    private static byte[] filmHash(String filmId)
    {
        try
        {
            File film = BBSMod.getFilms() == null ? null : BBSMod.getFilms().getFile(filmId);

            if (film == null || !film.isFile())
            {
                return null;
            }

            return UndoJournal.hash(Files.readAllBytes(film.toPath()));
        }
        catch (Throwable t)
        {
            LOG.warn("Film-Datei fuer den Undo-Hash nicht lesbar: {}", filmId, t);

            return null;
        }
    }

    /**
     * Speichert die Undo-Historie des Films.
     */
    public static void speichern(String filmId, UndoManager<ValueGroup> manager)
    {
        if (!aktiv() || manager == null)
        {
            return;
        }

        File datei = datei(filmId);

        if (datei == null)
        {
            return;
        }

        /* Ohne Eintraege wird eine alte Datei entfernt */
        if (manager.getTotalUndos() == 0)
        {
            datei.delete();

            return;
        }

        // Without a readable film file nothing is written, and any older journal stays as it was.
        byte[] hash = filmHash(filmId);

        if (hash == null)
        {
            return;
        }

        UndoJournal.write(datei, hash, manager.getUndos(), manager.getCurrentUndoIndex(), grenze());
    }

    /**
     * Stellt die gespeicherte Historie wieder her.
     */
    public static void laden(String filmId, UndoManager<ValueGroup> manager)
    {
        if (!aktiv() || manager == null)
        {
            return;
        }

        /* Nur in einen noch leeren Manager laden */
        if (manager.getTotalUndos() != 0)
        {
            return;
        }

        File datei = datei(filmId);
        // The hash of the saved film must match the one written with the journal, or the history
        // is discarded.
        byte[] hash = filmHash(filmId);

        if (datei == null || hash == null)
        {
            return;
        }

        UndoJournal.Historie historie = UndoJournal.read(datei, hash);

        if (historie.istLeer())
        {
            return;
        }

        einsetzen(manager, historie);

        LOG.info("Undo-Historie wiederhergestellt: {} eintraege, cursor {} ({})",
            historie.undos.size(), historie.position, filmId);
    }

    /**
     * Traegt die gelesenen Eintraege in den Manager ein und setzt den Cursor.
     */
    private static void einsetzen(UndoManager<ValueGroup> manager, UndoJournal.Historie historie)
    {
        List<IUndo<ValueGroup>> liste = manager.getUndos();

        for (int i = 0; i < historie.undos.size(); i++)
        {
            IUndo<ValueGroup> undo = historie.undos.get(i);

            /* Sonst wuerde ein wiederhergestellter Eintrag mit dem naechsten neuen Schritt
             * verschmelzen */
            undo.noMerging();

            // Example: five entries with position 2 push entries 0 to 2 as done, and 3 and 4
            // become redoable.
            if (i <= historie.position)
            {
                manager.pushUndo(undo);
            }
            else
            {
                /* Eintraege hinter dem Cursor bleiben zum Wiederholen erhalten */
                liste.add(undo);
            }
        }
    }

    private static int grenze()
    {
        // Defaults to 100 when the setting is absent. A value of 0 or less keeps all entries.
        return BBSSettings.editorPersistentUndoLimit == null ? 100 : BBSSettings.editorPersistentUndoLimit.get();
    }
}
