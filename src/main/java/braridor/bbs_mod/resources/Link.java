/*
 * Parses, builds and prints source:path references. Equality and hashing both use source and path,
 * so Links work as map keys.
 */
package braridor.bbs_mod.resources;

import java.util.Objects;

/**
 * Verweis auf eine Ressource: Quelle (z. B. <code>assets</code>, <code>bbs</code>) und Pfad.
 */
public class Link
{
    public final String source;
    public final String path;

    public static Link create(String link)
    {
        if (link == null)
        {
            return null;
        }

        // Splits at the first colon. bbs:models/a.json gives source bbs and path models/a.json,
        // a:b:c gives source a and path b:c, and text without a colon gets an empty source.
        int colon = link.indexOf(':');

        return colon < 0 ? new Link("", link) : new Link(link.substring(0, colon), link.substring(colon + 1));
    }

    public static Link bbs(String path)
    {
        return new Link("bbs", path);
    }

    public static Link assets(String path)
    {
        return new Link("assets", path);
    }

    public Link(String source, String path)
    {
        this.source = source;
        this.path = path;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Link link && this.source.equals(link.source) && this.path.equals(link.path);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.source, this.path);
    }

    @Override
    public String toString()
    {
        // An empty source prints only the path, which matches how create parses a string without a
        // colon.
        return this.source.isEmpty() ? this.path : this.source + ":" + this.path;
    }
}
