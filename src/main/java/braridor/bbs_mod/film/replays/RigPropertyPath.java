/*
 * Builds and parses keys of the form [formPath/]rig:bone:property. The bone and the property are
 * URL-encoded, so a ':' or '/' inside them becomes an escape and cannot break the split. For
 * example, key("a/b", "arm", "rot") gives "a/b/rig:arm:rot", and parse turns that back into the
 * three parts.
 */
package braridor.bbs_mod.film.replays;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Key scheme for form-local armature controls. */
public record RigPropertyPath(String formPath, String bone, String property)
{
    public static String key(String formPath, String bone, String property)
    {
        // An empty form path leaves no leading slash, so the key starts directly with "rig:".
        return (formPath.isEmpty() ? "" : formPath + "/")
            + "rig:" + URLEncoder.encode(bone, StandardCharsets.UTF_8)
            + ":" + URLEncoder.encode(property, StandardCharsets.UTF_8);
    }

    public static RigPropertyPath parse(String key)
    {
        if (key == null) return null;

        // The last "/rig:" marks the local part. Because the bone and property are encoded, that
        // text can only appear there.
        int marker = key.lastIndexOf("/rig:");
        String formPath = marker < 0 ? "" : key.substring(0, marker);
        // marker + 1 skips the slash, so localKey starts with "rig:".
        String localKey = marker < 0 ? key : key.substring(marker + 1);

        if (!localKey.startsWith("rig:")) return null;

        // A limit of -1 keeps trailing empty parts, so "rig:arm:" splits into two parts and is
        // then rejected for its empty property.
        String[] parts = localKey.substring(4).split(":", -1);

        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return null;

        // URLDecoder throws IllegalArgumentException on a malformed escape such as "%zz". That
        // case returns null like any other bad key.
        try
        {
            return new RigPropertyPath(formPath,
                URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
