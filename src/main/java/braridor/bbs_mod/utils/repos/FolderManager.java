/*
 * Keeps values as JSON text files, one per id, under a folder that the supplier yields anew on
 * each call. create builds a value through the subclass's createData and writes that value's data
 * straight away. load reads a file back through createData and returns null when the file is
 * missing, not a map or unreadable. save writes a map, creating parent folders first, and getKeys
 * walks the folder tree to turn file paths back into ids.
 */
package braridor.bbs_mod.utils.repos;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.data.DataToString;
import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.settings.values.core.ValueGroup;

/**
 * Daten als JSON-Dateien {@code <Kennung>.json} in einem Ordner; eine Kennung mit "/" liegt in
 * einem Unterordner.
 */
public abstract class FolderManager<T extends ValueGroup>
{
    public static final String EXTENSION = ".json";

    /**
     * Asked again on every getFolder call, so each lookup uses whatever folder the supplier
     * returns at that moment.
     */
    private final Supplier<File> folder;

    public FolderManager(Supplier<File> folder)
    {
        this.folder = folder;
    }

    public File getFolder()
    {
        return this.folder.get();
    }

    public File getFile(String id)
    {
        // An id containing slashes maps into subfolders: "a/b" becomes <folder>/a/b.json, which is
        // why save creates parent folders.
        return new File(this.getFolder(), id + EXTENSION);
    }

    /**
     * Neue Daten mit dieser Kennung aus {@code data} (oder mit Standardwerten bei {@code null}).
     */
    public abstract T createData(String id, MapType data);

    public T create(String id, MapType data)
    {
        T value = this.createData(id, data);

        // Saves the new value's own serialized data rather than the passed map, so defaults that
        // createData fills in also reach the file; a failed write is only logged and the value is
        // still returned.
        this.save(id, (MapType) value.toData());

        return value;
    }

    /**
     * Liest die Datei zur Kennung; {@code null}, wenn es sie nicht gibt oder sie unlesbar ist.
     */
    public T load(String id)
    {
        File file = this.getFile(id);

        if (!file.isFile())
        {
            return null;
        }

        try
        {
            BaseType data = DataToString.fromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));

            // Content that parses to anything other than a map gives null with a warning rather
            // than a value.
            if (!BaseType.isMap(data))
            {
                BBSMod.LOGGER.warn("{} is not a data map", file);

                return null;
            }

            return this.createData(id, data.asMap());
        }
        catch (IOException e)
        {
            BBSMod.LOGGER.error("Can't read {}", file, e);

            return null;
        }
    }

    public boolean save(String id, MapType data)
    {
        File file = this.getFile(id);

        try
        {
            // The result of mkdirs is not checked; if the folder can't be made, the write below
            // fails and is reported through its IOException.
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), DataToString.toString(data, true), StandardCharsets.UTF_8);

            return true;
        }
        catch (IOException e)
        {
            BBSMod.LOGGER.error("Can't write {}", file, e);

            return false;
        }
    }

    /**
     * Alle Kennungen, sortiert.
     */
    public Collection<String> getKeys()
    {
        List<String> keys = new ArrayList<>();

        this.collectKeys(this.getFolder(), "", keys);
        // Natural string order, so ids from subfolders sort among the rest by their full path,
        // e.g. "a", "a/b", "b".
        keys.sort(null);

        return keys;
    }

    private void collectKeys(File folder, String prefix, List<String> keys)
    {
        // listFiles gives null for a missing folder or a plain file, so such a folder simply adds
        // no ids.
        File[] files = folder == null ? null : folder.listFiles();

        if (files == null)
        {
            return;
        }

        for (File file : files)
        {
            String name = file.getName();

            if (file.isDirectory())
            {
                // The relative path is carried as a prefix, so the file poses/run.json becomes the
                // id "poses/run"; directories are checked first, so one whose name ends in .json
                // is descended into, not listed.
                this.collectKeys(file, prefix + name + "/", keys);
            }
            else if (name.endsWith(EXTENSION))
            {
                keys.add(prefix + name.substring(0, name.length() - EXTENSION.length()));
            }
        }
    }
}
