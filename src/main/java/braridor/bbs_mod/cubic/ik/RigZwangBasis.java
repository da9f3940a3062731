/*
 * Reads constraint settings from a configuration map and supplies shared lookups for the
 * constraint classes. Each reader first looks in the "rna" submap. If the key is absent there, it
 * tries the top-level map under an alternate key and then falls back to a default. merke writes a
 * value to both places. The two records carry the owner's frame, bone and rotation order, and a
 * target's matrix, bone and rotation order.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

/**
 * Berechnungskontext fuer einzelne Einschraenkungszwaenge.
 */
public final class RigZwangBasis
{
    /**
     * Qualifizierter Zwangsbesitzer.
     */
    public record Besitzer(RigRahmen rahmen, BOBJBone bone, String rotOrder)
    {}

    /**
     * Qualifizierter Zwangs-Bezugsrahmen.
     */
    public record Ziel(float[] matrix, BOBJBone bone, String rotOrder)
    {}

    private RigZwangBasis()
    {}

    /**
     * Unterkarte "rna" der Konfiguration; wird angelegt, wenn sie fehlt.
     */
    public static MapType rna(MapType config)
    {
        // Calling this on a map without "rna" adds an empty submap to config, so every reader
        // below mutates its argument. A non-map value under "rna" yields a detached empty map, so
        // lookups fall through to the alternate key.
        BaseType wert = config.get("rna");

        if (wert == null) {
            MapType rna = new MapType();
            config.put("rna", rna);

            return rna;
        }

        return wert instanceof MapType rna ? rna : new MapType();
    }

    public static boolean flag(MapType config, String rnaName, String altName, boolean vorgabe)
    {
        MapType rnaMap = rna(config);

        // Presence of the key in the rna map decides, not its value, and a present key wins even
        // when a top-level alternate exists. A null altName skips the top-level lookup.
        if (rnaMap.has(rnaName)) {
            return rnaMap.getBool(rnaName, vorgabe);
        }

        return altName != null && config.has(altName) ? config.getBool(altName, vorgabe) : vorgabe;
    }

    public static float zahl(MapType config, String rnaName, String altName, float vorgabe)
    {
        MapType rnaMap = rna(config);

        if (rnaMap.has(rnaName)) {
            return rnaMap.getFloat(rnaName, vorgabe);
        }

        return altName != null && config.has(altName) ? config.getFloat(altName, vorgabe) : vorgabe;
    }

    public static String text(MapType config, String rnaName, String altName, String vorgabe)
    {
        MapType rnaMap = rna(config);

        // A key whose string value is null counts as missing here, so the alternate key or the
        // default is used.
        if (rnaMap.has(rnaName) && rnaMap.getString(rnaName) != null) {
            return rnaMap.getString(rnaName);
        }

        return altName != null && config.has(altName) && config.getString(altName) != null
            ? config.getString(altName) : vorgabe;
    }

    public static float[] vektor(MapType config, String rnaName, float[] vorgabe)
    {
        ListType liste = rna(config).getList(rnaName);

        // The list must hold at least as many entries as the default; extra entries are ignored,
        // and there is no top-level fallback.
        if (liste == null || liste.size() < vorgabe.length) {
            return vorgabe;
        }

        float[] v = new float[vorgabe.length];

        for (int i = 0; i < v.length; i++) {
            v[i] = liste.getFloat(i);
        }

        return v;
    }

    public static void merke(MapType config, String rnaName, String altName, float wert)
    {
        rna(config).putFloat(rnaName, wert);

        if (altName != null) {
            config.putFloat(altName, wert);
        }
    }

    public static float[] matrix(MapType config, String rnaName)
    {
        ListType liste = rna(config).getList(rnaName);

        // A missing or wrongly sized rna list falls back to the top-level "inverse" list. Without
        // any 16-entry list, the identity matrix is returned.
        if (liste == null || liste.size() != 16) {
            liste = config.getList("inverse");
        }

        float[] m = RigMathe.einheit();

        if (liste != null && liste.size() == 16) {
            for (int zeile = 0; zeile < 4; zeile++) {
                for (int col = 0; col < 4; col++) {
                    // The list is read row by row and stored column-major, e.g. list entry 1 (row
                    // 0, column 1) lands at m[4].
                    m[col * 4 + zeile] = liste.getFloat(zeile * 4 + col);
                }
            }

            return m;
        }

        return m;
    }

    /**
     * Euler-Reihenfolge des Zwangs; bei AUTO oder ohne Angabe die des Besitzers.
     */
    public static String ordnung(MapType config, String feld, Besitzer besitzer)
    {
        String o = text(config, feld, "euler_ordnung", "AUTO");

        // An empty value, or AUTO, uses the owner's rotation order.
        return o == null || o.isEmpty() || "AUTO".equals(o) ? besitzer.rotOrder() : o;
    }

    public static int spurIndex(String achse)
    {
        // Null, unknown names and all Y names map to 1, the Y axis. Negative axes take 3 to 5, so
        // the result indexes SPUR_VEKTOREN directly.
        switch (achse == null ? "" : achse) {
            case "X":
            case "TRACK_X":
            case "FLOOR_X":
            case "UP_X":
            case "LOCK_X":
                return 0;
            case "Z":
            case "TRACK_Z":
            case "FLOOR_Z":
            case "UP_Z":
            case "LOCK_Z":
                return 2;
            case "TRACK_NEGATIVE_X":
            case "FLOOR_NEGATIVE_X":
                return 3;
            case "TRACK_NEGATIVE_Y":
            case "FLOOR_NEGATIVE_Y":
                return 4;
            case "TRACK_NEGATIVE_Z":
            case "FLOOR_NEGATIVE_Z":
                return 5;
            default:
                return 1;
        }
    }

    /* Spurvektoren X,Y,Z,-X,-Y,-Z, indiziert nach spurIndex. */
    static final float[][] SPUR_VEKTOREN =
    {
        {1, 0, 0}, {0, 1, 0}, {0, 0, 1},
        {-1, 0, 0}, {0, -1, 0}, {0, 0, -1}
    };
}
