package com.norraria.bbstools.client.fracture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-model "group name → bone list" lookup, read from a {@code fracture_groups.json} next to the model.
 *
 * <h3>How the path is derived</h3>
 * {@code BBSModClient.getModels().getModel(String)} gives us the {@link ModelInstance}; its directory is found by
 * reflecting over its fields for a {@link File} or {@link Path} pointing at a directory. If that fails, the path
 * {@code <config>/bbs/assets/models/<modelId>/fracture_groups.json} is used.
 *
 * <h3>JSON shape</h3>
 * <pre>{@code
 * {
 *   "groups": {
 *     "trigger":   ["DoorR", "DoorL"],
 *     "weapon":    ["ArmR", "Sword", "HandR"]
 *   }
 * }
 * }</pre>
 *
 * <h3>Cache lifetime</h3>
 * Cached per model in a static map, cleared via {@link #invalidate()}. Multiple actors sharing a model share the
 * cached groups.
 */
public final class FractureGroupConfig {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/groups");

    /** modelId → groupName → bone-list. Lazy-populated on first per-model lookup. */
    private static final Map<String, Map<String, Set<String>>> CACHE = new HashMap<>();
    /** Set of modelIds whose groups failed to load, so we don't hammer the filesystem. */
    private static final Set<String> NEGATIVE_CACHE = new HashSet<>();

    private FractureGroupConfig() {
    }

    /**
     * Looks up the bone-list for {@code groupName} on {@code actor}'s current model.
     *
     * <p>Returns {@code null} if no JSON is found, the model has no groups defined, the actor doesn't carry a
     * ModelForm, or the named group is missing or empty.
     */
    public static Set<String> lookupGroup(IEntity actor, String groupName) {
        if (actor == null || groupName == null || groupName.isEmpty()) return null;

        Form form = actor.getForm();
        if (!(form instanceof ModelForm modelForm)) return null;
        String modelId = modelForm.model.get();
        if (modelId == null || modelId.isEmpty()) return null;

        Map<String, Set<String>> groups = loadGroups(modelId);
        if (groups == null) return null;
        Set<String> bones = groups.get(groupName);
        // The returned set is the cached instance shared by every actor on this model, so callers
        // must not modify it.
        return (bones == null || bones.isEmpty()) ? null : bones;
    }

    /** Loads + caches the per-model groups JSON. Returns {@code null} when no usable JSON exists. */
    private static synchronized Map<String, Set<String>> loadGroups(String modelId) {
        // A file whose groups all turned out empty caches an empty map. Later calls return it
        // instead of null, and lookupGroup then returns null for every name.
        if (CACHE.containsKey(modelId)) {
            return CACHE.get(modelId);
        }
        if (NEGATIVE_CACHE.contains(modelId)) {
            return null;
        }

        // Once a model is negatively cached, a file added later is not seen until invalidate()
        // runs.
        File file = resolveGroupsFile(modelId);
        if (file == null || !file.exists()) {
            NEGATIVE_CACHE.add(modelId);
            return null;
        }

        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            JsonElement root = JsonParser.parseReader(r);
            if (!root.isJsonObject()) {
                NEGATIVE_CACHE.add(modelId);
                return null;
            }
            JsonObject obj = root.getAsJsonObject();
            JsonElement groupsEl = obj.get("groups");
            if (groupsEl == null || !groupsEl.isJsonObject()) {
                NEGATIVE_CACHE.add(modelId);
                return null;
            }
            JsonObject groupsObj = groupsEl.getAsJsonObject();
            Map<String, Set<String>> groups = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : groupsObj.entrySet()) {
                // Groups whose value is not an array are ignored without a warning.
                if (!entry.getValue().isJsonArray()) continue;
                JsonArray arr = entry.getValue().getAsJsonArray();
                Set<String> bones = new HashSet<>();
                for (JsonElement e : arr) {
                    // Any primitive is taken in its string form, so a number 3 becomes bone "3".
                    // Nested arrays and objects are skipped.
                    if (e.isJsonPrimitive()) bones.add(e.getAsString());
                }
                if (!bones.isEmpty()) groups.put(entry.getKey(), bones);
            }
            CACHE.put(modelId, groups);
            LOG.info("Loaded {} fracture groups for model '{}'", groups.size(), modelId);
            return groups;
        } catch (Throwable t) {
            LOG.warn("Failed to parse fracture_groups.json for '{}': {}", modelId, t.toString());
            NEGATIVE_CACHE.add(modelId);
            return null;
        }
    }

    /**
     * Resolves the model's {@code fracture_groups.json}, using the model directory found by reflection or the
     * conventional asset path as fallback.
     */
    private static File resolveGroupsFile(String modelId) {
        try {
            ModelInstance instance = BBSModClient.getModels().getModel(modelId);
            if (instance != null) {
                File folder = probeModelDirectory(instance);
                if (folder != null && folder.isDirectory()) {
                    return new File(folder, "fracture_groups.json");
                }
            }
        } catch (Throwable ignored) {
            // fall through to the conventional path
        }

        // Fallback — guess the conventional asset path.
        File configRoot = FabricLoader.getInstance().getConfigDir().toFile();
        // modelId is inserted verbatim, so an id containing slashes resolves into nested folders.
        File guess = new File(configRoot,
                "bbs/assets/models/" + modelId + "/fracture_groups.json");
        return guess;
    }

    private static File probeModelDirectory(ModelInstance instance) {
        // Walk all declared fields looking for a File or Path that's a directory. Return the first hit.
        for (Field f : instance.getClass().getDeclaredFields()) {
            try {
                f.setAccessible(true);
                Object v = f.get(instance);
                if (v instanceof File dir && dir.isDirectory()) {
                    return dir;
                }
                if (v instanceof Path p && p.toFile().isDirectory()) {
                    return p.toFile();
                }
            } catch (Throwable ignored) {
                // try next field
            }
        }
        return null;
    }

    /** Drops the entire cache. */
    public static synchronized void invalidate() {
        CACHE.clear();
        NEGATIVE_CACHE.clear();
    }

    /** Returns the names of every cached group defined for this model. */
    public static synchronized Set<String> cachedGroupNames(String modelId) {
        Map<String, Set<String>> groups = CACHE.get(modelId);
        // This is a read-only view backed by the cached key set, not a copy.
        return groups == null ? Collections.emptySet() : Collections.unmodifiableSet(groups.keySet());
    }
}
