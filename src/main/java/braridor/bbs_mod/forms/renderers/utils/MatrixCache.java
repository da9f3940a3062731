package braridor.bbs_mod.forms.renderers.utils;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;

/**
 * The matrices of a form's bones by bone name, in the form's own space.
 */
public class MatrixCache
{
    private final Map<String, MatrixCacheEntry> entries = new HashMap<>();

    public boolean has(String name)
    {
        return this.entries.containsKey(name);
    }

    public MatrixCacheEntry get(String name)
    {
        return this.entries.get(name);
    }

    public void put(String name, Matrix4f matrix)
    {
        this.entries.put(name, new MatrixCacheEntry(matrix));
    }

    public record MatrixCacheEntry(Matrix4f matrix)
    {}
}
