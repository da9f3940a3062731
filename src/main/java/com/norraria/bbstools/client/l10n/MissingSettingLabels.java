package com.norraria.bbstools.client.l10n;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.l10n.keys.LangKey;

/**
 * Fills missing entries in the live L10n map from the bundled
 * {@code /assets/bbstools/strings/en_us.json}.
 *
 * <p>Every key of that file is written as-is; keys starting with
 * {@code bbs.config.editor.} are additionally mirrored onto the matching
 * {@code bbs.config.cdn.} key, so the same label shows up under both tabs.
 *
 * <p>Only fills keys that are missing, have no content, or whose content is
 * just the key itself, so anything already translated is left alone.
 */
public final class MissingSettingLabels
{
    private static final String RESOURCE = "/assets/bbstools/strings/en_us.json";

    private MissingSettingLabels()
    {}

    /**
     * Fills missing labels in {@code l10n}. Returns the number of keys we
     * actually wrote (already-filled entries don't count).
     */
    public static int inject(L10n l10n)
    {
        // A null L10n returns 0 without reading the resource.
        if (l10n == null) return 0;

        JsonObject json = read();
        // A missing resource, a parse failure and a non-object root all end up here, and nothing
        // is written.
        if (json == null) return 0;

        Map<String, LangKey> existing = l10n.getStrings();
        int filled = 0;

        for (Map.Entry<String, JsonElement> entry : json.entrySet())
        {
            // put returns 0 or 1, so one JSON entry can add up to 2 when it is also mirrored.
            filled += put(existing, entry.getKey(), entry.getValue());

            /* Mirror editor.X keys onto cdn.X keys so the same
             * descriptions show up in the CDN tab. No-op if the key
             * doesn't start with that prefix. */
            String k = entry.getKey();
            // Example: "bbs.config.editor.fps" is also written as "bbs.config.cdn.fps". If the
            // file lists both keys, the one reached first wins, because the second write finds
            // real content already there.
            if (k.startsWith("bbs.config.editor."))
            {
                String mirrored = "bbs.config.cdn." + k.substring("bbs.config.editor.".length());
                filled += put(existing, mirrored, entry.getValue());
            }
        }

        return filled;
    }

    /** Writes {@code value} as {@code key}'s content iff the key is new,
     *  has no content, or its content is just the key itself. */
    private static int put(Map<String, LangKey> map, String key, JsonElement value)
    {
        // Arrays, objects and JSON null are skipped. Numbers and booleans are stored as their
        // string form.
        if (value == null || !value.isJsonPrimitive()) return 0;

        LangKey existing = map.get(key);

        // Content equal to the key itself counts as a placeholder, so it is overwritten.
        if (existing != null && existing.content != null && !existing.content.equals(key))
        {
            return 0;
        }

        String content = value.getAsString();

        if (existing != null)
        {
            // The existing LangKey is updated in place, so holders of that object see the new
            // text.
            existing.content = content;
        }
        else
        {
            // The cast selects the constructor overload whose first parameter is an L10n.
            map.put(key, new LangKey((braridor.bbs_mod.l10n.L10n) null, key, content));
        }

        return 1;
    }

    private static JsonObject read()
    {
        try (InputStream in = MissingSettingLabels.class.getResourceAsStream(RESOURCE))
        {
            if (in == null) return null;

            JsonElement parsed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));

            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        }
        catch (Throwable t)
        {
            // Any failure yields null, so inject returns 0 instead of throwing.
            return null;
        }
    }
}
