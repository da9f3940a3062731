/*
 * Swaps bitmap icons for vector glyphs with the same id when the vectorIcons setting is on.
 * ersetze loads the manifest of ids that have vector versions once. For each such id it then
 * builds and caches one Icon per requested scale, and each Icon points at that scale's atlas.
 */
package braridor.bbs_mod.ui.utils.icons;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.resources.Link;

/**
 * Tauscht Icons gegen gleichnamige Vektor-Glyphen aus. Ohne die Datei
 * <code>textures/icons_vek.txt</code> oder bei ausgeschalteter Einstellung
 * {@code BBSSettings.vectorIcons} bleibt jedes Icon das bisherige Bitmap-Icon.
 */
public final class VektorIcons
{
    private static Set<String> manifest;
    private static Map<String, Icon[]> ersatz;

    private VektorIcons()
    {}

    /** Liefert das Vektor-Icon zu dem gleichnamigen Bitmap-Icon — sonst das Original. */
    public static Icon ersetze(Icon icon, int skala)
    {
        if (icon == null || icon.id == null || BBSSettings.vectorIcons == null || !BBSSettings.vectorIcons.get())
        {
            return icon;
        }

        if (!laden().contains(icon.id))
        {
            return icon;
        }

        if (ersatz == null)
        {
            ersatz = new HashMap<>();
        }

        // The scale is clamped to 1..4, so 0 becomes 1 and 6 becomes 4. It picks both the atlas
        // textures/icons_vek_<s>x.png and the cache slot s-1.
        int s = Math.max(1, Math.min(4, skala));
        Icon[] je = ersatz.computeIfAbsent(icon.id, id -> new Icon[4]);

        if (je[s - 1] == null)
        {
            // The replacement reuses the bitmap icon's region and texture size, so the vector
            // atlas coordinates must line up with the bitmap ones.
            je[s - 1] = new Icon(Link.assets("textures/icons_vek_" + s + "x.png"), icon.id, icon.x, icon.y, icon.w, icon.h, icon.textureW, icon.textureH);
        }

        return je[s - 1];
    }

    private static Set<String> laden()
    {
        if (manifest == null)
        {
            Set<String> namen = new HashSet<>();

            // Any failure is caught, and the ids read so far become the manifest, often none.
            // Icons without an entry stay bitmap, and the file is not read again.
            try (BufferedReader leser = new BufferedReader(new InputStreamReader(BBSMod.getProvider().getAsset(Link.assets("textures/icons_vek.txt")), StandardCharsets.UTF_8)))
            {
                for (String zeile = leser.readLine(); zeile != null; zeile = leser.readLine())
                {
                    if (!zeile.isBlank())
                    {
                        namen.add(zeile.trim());
                    }
                }
            }
            catch (Exception e)
            {
                System.err.println("[vektoricons] Manifest fehlt/unlesbar — Icons bleiben Bitmap: " + e);
            }

            manifest = namen;
        }

        return manifest;
    }
}
