/*
 * Splits a slash-separated path into its non-empty names and joins them back; the folder flag sets
 * it apart, so equality and hashing cover both the names and the flag.
 */
package braridor.bbs_mod.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pfad aus Namen, mit "/" getrennt, z. B. {@code replays/0/keyframes/x}; {@code folder} markiert
 * einen Ordner.
 */
public class DataPath
{
    public final List<String> strings = new ArrayList<>();
    public boolean folder;

    public DataPath()
    {}

    public DataPath(String path)
    {
        if (path == null)
        {
            return;
        }

        for (String string : path.split("/"))
        {
            // Skipping empty pieces folds away leading, trailing or doubled slashes: "/a//b/"
            // gives [a, b].
            if (!string.isEmpty())
            {
                this.strings.add(string);
            }
        }
    }

    public String getLast()
    {
        // An empty path gives "" instead of throwing.
        return this.strings.isEmpty() ? "" : this.strings.get(this.strings.size() - 1);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof DataPath path && path.folder == this.folder && path.strings.equals(this.strings);
    }

    @Override
    public int hashCode()
    {
        return this.strings.hashCode() * 31 + (this.folder ? 1 : 0);
    }

    @Override
    public String toString()
    {
        return String.join("/", this.strings);
    }
}
