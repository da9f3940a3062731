// Stand-in for the game's namespaced id (host; not rebuilt).
package net.minecraft.resources;

/**
 * The game's class also supplies codecs and further helpers, which this stub leaves out.
 */
public final class Identifier implements Comparable<Identifier>
{
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path)
    {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path)
    {
        if (!isValidNamespace(namespace) || !isValidPath(path))
        {
            // The game throws its own identifier exception type here rather than
            // IllegalArgumentException, so code catching only IllegalArgumentException acts
            // differently against it.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + namespace + ":" + path);
        }

        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path)
    {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Reads "namespace:path" or a bare path (default namespace); throws on invalid characters. */
    public static Identifier parse(String id)
    {
        int colon = id.indexOf(':');

        if (colon < 0)
        {
            return withDefaultNamespace(id);
        }

        String namespace = colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon);

        return fromNamespaceAndPath(namespace, id.substring(colon + 1));
    }

    /** Like {@link #parse(String)}, but returns null for an invalid id. */
    public static Identifier tryParse(String id)
    {
        try
        {
            return id == null ? null : parse(id);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    private static boolean isValidNamespace(String namespace)
    {
        if (namespace == null || namespace.isEmpty())
        {
            return false;
        }

        for (int i = 0; i < namespace.length(); i++)
        {
            char c = namespace.charAt(i);

            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')))
            {
                return false;
            }
        }

        return true;
    }

    private static boolean isValidPath(String path)
    {
        if (path == null || path.isEmpty())
        {
            return false;
        }

        for (int i = 0; i < path.length(); i++)
        {
            char c = path.charAt(i);

            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')))
            {
                return false;
            }
        }

        return true;
    }

    public String getNamespace()
    {
        return this.namespace;
    }

    public String getPath()
    {
        return this.path;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Identifier other && this.namespace.equals(other.namespace) && this.path.equals(other.path);
    }

    @Override
    public int hashCode()
    {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public int compareTo(Identifier other)
    {
        int c = this.path.compareTo(other.path);

        return c != 0 ? c : this.namespace.compareTo(other.namespace);
    }

    @Override
    public String toString()
    {
        return this.namespace + ":" + this.path;
    }
}
