/*
 * Keeps the performance tuning settings and the remembered feature on/off flags in a JSON file
 * under the loader's config directory. loadOrCreate either writes the current values as a fresh
 * file or copies each key it finds into the static fields of BBSPerfConfig. Distances are held
 * squared in memory but stored as plain distances, so load squares them and save takes the square
 * root. save builds the JSON text by hand, in a fixed key order, followed by the features object.
 */
package com.norraria.bbstools.config;

import com.norraria.bbstools.perf.BBSPerfConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tiny JSON config for runtime perf tuning. Lives at
 * {@code <run>/config/bbstools/config.json}.
 */
public final class BBSToolsConfig
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/config");

    // Gemerkter Feature-Zustand, wird unter "features" gespeichert und geladen.
    private static final Map<String, Boolean> gespeicherteFeatures = new LinkedHashMap<>();

    /**
     * Returns the live map rather than a copy, so changes made through it are written by the next
     * save.
     */
    public static Map<String, Boolean> gespeicherteFeatures()
    {
        return gespeicherteFeatures;
    }

    /**
     * The flag is only held in memory until save runs, and re-marking an existing name keeps its
     * original position in the file's order.
     */
    public static void merkeFeature(String name, boolean an)
    {
        gespeicherteFeatures.put(name, an);
    }

    private BBSToolsConfig()
    {
    }

    /**
     * Creates the bbstools folder on demand, so that save can write the file even on first start.
     */
    private static File configFile()
    {
        File configDir = FabricLoader.getInstance().getConfigDir().toFile();
        File ours = new File(configDir, "bbstools");

        if (!ours.exists())
        {
            ours.mkdirs();
        }

        return new File(ours, "config.json");
    }

    public static void loadOrCreate()
    {
        File f = configFile();

        // With no file, the current in-memory defaults are written out and nothing is read back.
        if (!f.exists())
        {
            save();

            return;
        }

        try
        {
            String text = Files.readString(f.toPath());
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();

            if (root.has("enable_distance_culling"))
            {
                BBSPerfConfig.ENABLE_DISTANCE_CULLING = root.get("enable_distance_culling").getAsBoolean();
            }

            if (root.has("max_render_distance"))
            {
                double d = root.get("max_render_distance").getAsDouble();
                // Stored squared so the range can be compared against squared distances, e.g. 128
                // in the file becomes 16384.
                BBSPerfConfig.MAX_RENDER_DISTANCE_SQ = d * d;
            }

            if (root.has("shadow_culling_distance"))
            {
                double d = root.get("shadow_culling_distance").getAsDouble();
                BBSPerfConfig.SHADOW_CULLING_DISTANCE_SQ = d * d;
            }

            if (root.has("skip_all_shadow_passes"))
            {
                BBSPerfConfig.SKIP_ALL_SHADOW_PASSES = root.get("skip_all_shadow_passes").getAsBoolean();
            }

            if (root.has("enable_lod"))
            {
                BBSPerfConfig.ENABLE_LOD = root.get("enable_lod").getAsBoolean();
            }

            if (root.has("lod_detail_radius"))
            {
                double d = root.get("lod_detail_radius").getAsDouble();
                BBSPerfConfig.LOD_DETAIL_RADIUS_SQ = d * d;
            }

            if (root.has("enable_veil_batch"))
            {
                BBSPerfConfig.ENABLE_VEIL_BATCH = root.get("enable_veil_batch").getAsBoolean();
            }

            if (root.has("veil_batch_max_bones"))
            {
                BBSPerfConfig.VEIL_BATCH_MAX_BONES = root.get("veil_batch_max_bones").getAsInt();
            }

            if (root.has("features") && root.get("features").isJsonObject())
            {
                JsonObject features = root.getAsJsonObject("features");

                // Clearing first makes the file's set replace the remembered one, while a file
                // without a features object leaves the map untouched.
                gespeicherteFeatures.clear();

                for (String name : features.keySet())
                {
                    gespeicherteFeatures.put(name, features.get(name).getAsBoolean());
                }
            }

            LOG.info("Loaded config from {}", f);
        }
        catch (Throwable t)
        {
            // Keys applied before the failure keep their new values and later keys keep their
            // previous ones, so a bad file can leave a mix of both.
            LOG.warn("Failed to load config — falling back to defaults: {}", t.toString());
        }
    }

    public static void save()
    {
        File f = configFile();
        Map<String, Object> values = new LinkedHashMap<>();

        values.put("enable_distance_culling", BBSPerfConfig.ENABLE_DISTANCE_CULLING);
        // Turns the squared value back into a distance, e.g. 16384 is written as 128.0, and the
        // %.1f format rounds anything finer, so 48.04 reloads as 48.0.
        values.put("max_render_distance", Math.sqrt(BBSPerfConfig.MAX_RENDER_DISTANCE_SQ));
        values.put("shadow_culling_distance", Math.sqrt(BBSPerfConfig.SHADOW_CULLING_DISTANCE_SQ));
        values.put("skip_all_shadow_passes", BBSPerfConfig.SKIP_ALL_SHADOW_PASSES);
        values.put("enable_lod", BBSPerfConfig.ENABLE_LOD);
        values.put("lod_detail_radius", Math.sqrt(BBSPerfConfig.LOD_DETAIL_RADIUS_SQ));
        values.put("enable_veil_batch", BBSPerfConfig.ENABLE_VEIL_BATCH);
        values.put("veil_batch_max_bones", BBSPerfConfig.VEIL_BATCH_MAX_BONES);

        StringBuilder sb = new StringBuilder();

        sb.append("{\n");

        int i = 0;

        for (Map.Entry<String, Object> e : values.entrySet())
        {
            sb.append("  \"").append(e.getKey()).append("\": ");
            Object v = e.getValue();

            if (v instanceof Boolean)
            {
                sb.append(v);
            }
            else if (v instanceof Double)
            {
                // Locale.ROOT forces a dot as the decimal separator, which JSON requires even when
                // the default locale uses a comma.
                sb.append(String.format(Locale.ROOT, "%.1f", (Double) v));
            }
            else if (v instanceof Integer)
            {
                sb.append(v);
            }
            else
            {
                sb.append("\"").append(v).append("\"");
            }

            // A comma follows every value except the last plain value, and even that one gets a
            // comma when a features object comes after it.
            if (i++ < values.size() - 1 || !gespeicherteFeatures.isEmpty())
            {
                sb.append(",");
            }

            sb.append("\n");
        }

        if (!gespeicherteFeatures.isEmpty())
        {
            sb.append("  \"features\": {\n");

            int j = 0;

            for (Map.Entry<String, Boolean> e : gespeicherteFeatures.entrySet())
            {
                sb.append("    \"").append(e.getKey()).append("\": ").append(e.getValue());

                // Only the last feature entry is left without a comma, e.g. with three entries
                // only the third ends bare.
                if (j++ < gespeicherteFeatures.size() - 1)
                {
                    sb.append(",");
                }

                sb.append("\n");
            }

            sb.append("  }\n");
        }

        sb.append("}\n");

        try
        {
            // Overwrites the whole file, and a write failure is only logged, leaving the previous
            // file contents on disk.
            Files.writeString(f.toPath(), sb.toString());
            LOG.info("Saved config to {}", f);
        }
        catch (IOException ex)
        {
            LOG.warn("Failed to save config: {}", ex.toString());
        }
    }
}
