/*
 * Keeps a registry of KeyCombos, each with a copy of the keys it had when first registered, plus
 * named presets that map combo ids to arrays of key codes. Preset entries can also target
 * secondary bindings, whose ids come from Zweitbelegungen. One preset is active, and its entries
 * are written onto the live combos. loadFromDisk seeds three built-in presets, then either reads
 * the preset file or migrates the flat legacy file, and finally applies the active preset. Edits,
 * resets and preset operations update the in-memory maps and then call save, which rewrites the
 * whole file as hand-built JSON. Every public method that touches the static maps is synchronized
 * on the class.
 */
package com.norraria.bbstools.client.keybinds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import braridor.bbs_mod.ui.utils.keys.KeyCombo;
import braridor.bbs_mod.ui.utils.keys.Zweitbelegungen;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verwaltet eigene Tastenbelegungen fuer KeyCombos.
 * <p>
 * Presets liegen unter config/bbs/keybind_presets.json und werden beim
 * ersten Start aus den eingebauten Vorgaben aufgebaut.
 * <p>
 * Active preset: Config "active", Presets sind namentliche Sammlungen
 */
public final class KeybindOverrides
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/keybinds");

    /**
     * Names of the three built-in presets that loadFromDisk creates when they are absent.
     * PRESET_DEFAULT cannot be deleted and becomes active again when the active preset is deleted.
     */
    public static final String PRESET_DEFAULT = "BBS Default";
    public static final String PRESET_LEFT_HAND = "Left-Hand";
    public static final String PRESET_LEFT_HAND_MOUSE = "Left-Hand + Mouse";

    /** id -> registrierte KeyCombo. */
    private static final Map<String, KeyCombo> registry = new LinkedHashMap<>();

    /** id -> BBS-Original-Defaults. */
    private static final Map<String, int[]> defaultKeys = new LinkedHashMap<>();

    /** presetName -> (id -> GLFW-Code[]). "BBS Default" wird leer laut defaults. */
    private static final Map<String, Map<String, int[]>> presets = new LinkedHashMap<>();

    /** welches preset alle overrides setzt */
    private static String activePreset = PRESET_DEFAULT;

    /**
     * Set by loadFromDisk. The load-time pass only reaches combos already in the registry, so
     * after loading, register applies the active preset to each newly registered combo itself.
     */
    private static boolean loaded;

    /** Kontext, der ueberall gilt. */
    private static final String GLOBAL = "all";

    private KeybindOverrides() {}

    /**
     * Null combos, combos with a null or empty id, and repeated ids are ignored. The first
     * registration of an id therefore wins, and its keys at that moment become the recorded
     * defaults.
     */
    public static synchronized void register(KeyCombo combo)
    {
        if (combo == null || combo.id == null || combo.id.isEmpty())
        {
            return;
        }
        if (registry.containsKey(combo.id))
        {
            /* Schon registriert, nichts duplizieren. */
            return;
        }

        registry.put(combo.id, combo);

        // The keys are copied into an array, so later edits to combo.keys cannot change the
        // defaults that resetToDefault, resetAll, isCustom and setActivePreset rely on.
        int[] defaults = new int[combo.keys.size()];

        for (int i = 0; i < combo.keys.size(); i++)
        {
            defaults[i] = combo.keys.get(i);
        }

        defaultKeys.put(combo.id, defaults);

        /* Wird eine Combo erst nach dem Laden registriert, sofort den Override anwenden. */
        if (loaded)
        {
            // The combo may have been registered after loading had already applied the active
            // preset. Without this step it would keep its built-in keys until the next preset
            // switch.
            int[] override = activeOverride(combo.id);

            if (override != null)
            {
                applyKeys(combo, override);
            }

            /* Zweitbelegung mitversorgen. */
            int[] zweit = activeOverride(Zweitbelegungen.zweitId(combo.id));

            // A secondary binding stored under the derived id is handed to Zweitbelegungen for
            // this combo.
            if (zweit != null)
            {
                Zweitbelegungen.setzen(combo, zweit);
            }
        }
    }

    /**
     * Returns null when the active name has no map or the id has no entry; in both cases the combo
     * keeps its defaults.
     */
    private static int[] activeOverride(String id)
    {
        Map<String, int[]> active = presets.get(activePreset);
        return active == null ? null : active.get(id);
    }

    /**
     * Returns a read-only view rather than a copy, so later registrations show up in it.
     */
    public static synchronized Map<String, KeyCombo> all()
    {
        return Collections.unmodifiableMap(registry);
    }

    /* ------------------------- Conflict Detection ------------------------- */

    /**
     * Prueft, ob zwei Kontexte zusammentreffen. "all" greift ueberall,
     * gleicher Kontext ist ein Treffer, verschiedene Kontexte nicht.
     */
    private static boolean kontexteUeberschneiden(String eine, String andere)
    {
        // A missing category on either side counts as overlapping.
        if (eine == null || andere == null)
        {
            /* Lieber eher zuviel warnen als uebersehen. */
            return true;
        }
        // For example, "all" with "editor" overlaps, "editor" with "editor" overlaps, and "editor"
        // with "film" does not.
        return eine.equals(andere) || GLOBAL.equals(eine) || GLOBAL.equals(andere);
    }

    /**
     * Sucht alle anderen KeyCombos, die dieselben Tasten wie die angegebene
     * Combo belegen.
     * <hr>
     * Die Kontext-Sache: Die hinterlegten Tasten gelten nur in bestimmten
     * Editor-Situationen. Zwei Eintraege duerfen also dieselbe Taste belegen,
     * solange sie in verschiedenen Situationen leben. Nur wenn die Situationen
     * zusammentreffen, wird daraus ein Konflikt.
     */
    public static synchronized List<KeyCombo> findConflicts(KeyCombo combo)
    {
        // A new list is returned each call. It stays empty for a null combo or one with no keys.
        List<KeyCombo> conflicts = new ArrayList<>();

        if (combo == null || combo.keys == null || combo.keys.isEmpty())
        {
            return conflicts;
        }

        // Keys are compared as sets, so order does not matter: [69, 340] and [340, 69] conflict.
        Set<Integer> mine = new HashSet<>(combo.keys);

        // Registered combos are checked first, so they come before stored secondary bindings in
        // the result.
        sammleKonflikte(combo, mine, registry.values(), conflicts);

        /* Hinterlegte Zweitbelegungen stehen in der Tabelle der
         * Zweitbelegungen, nicht in der registry. Fuer den Konflikt-Check
         * werden sie wie ganz normale Kombos behandelt. */
        sammleKonflikte(combo, mine, Zweitbelegungen.alleHinterlegten(), conflicts);

        return conflicts;
    }

    private static void sammleKonflikte(KeyCombo combo, Set<Integer> mine,
        Collection<KeyCombo> kandidaten, List<KeyCombo> conflicts)
    {
        for (KeyCombo other : kandidaten)
        {
            // Skips the combo itself and any candidate that shares its id.
            if (other == combo || (other.id != null && other.id.equals(combo.id)))
            {
                continue;
            }
            if (other.keys == null || other.keys.isEmpty())
            {
                continue;
            }
            // The size check comes before the set comparison. Lists that differ only in
            // duplicates, such as [69, 69] and [69], have equal sets but different sizes and are
            // not reported.
            if (other.keys.size() != combo.keys.size())
            {
                continue;
            }
            if (!kontexteUeberschneiden(combo.categoryKey, other.categoryKey))
            {
                continue;
            }

            Set<Integer> theirs = new HashSet<>(other.keys);

            if (mine.equals(theirs))
            {
                conflicts.add(other);
            }
        }
    }

    /** Zuruecksetzen direkt auf Default beim aktiven Preset. */
    public static synchronized void resetToDefault(KeyCombo combo)
    {
        // A combo that was never registered has no defaults; it is left untouched and nothing is
        // saved.
        int[] defaults = defaultKeys.get(combo.id);

        if (defaults == null)
        {
            return;
        }

        applyKeys(combo, defaults);

        /* Aus aktiver Override-Map loeschen. */
        Map<String, int[]> active = ensurePresetMap(activePreset);

        // Only the active preset loses the entry; other presets keep their overrides for this id.
        active.remove(combo.id);

        /* Zweitbelegung streichen: ein Reset nimmt sie mit, sonst bleibt eine
         * Misch-Belegung uebrig. */
        Zweitbelegungen.entfernen(combo);
        // The secondary binding is stored under its own derived id, so that entry is removed as
        // well.
        active.remove(Zweitbelegungen.zweitId(combo.id));

        save();
    }

    /** Alle Kombinationen auf Default zurueck. */
    public static synchronized void resetAll()
    {
        // Only registered combos are restored. Clearing the map below also drops entries for ids
        // that are not registered.
        for (KeyCombo combo : registry.values())
        {
            int[] defaults = defaultKeys.get(combo.id);

            if (defaults != null)
            {
                applyKeys(combo, defaults);
            }
        }

        Map<String, int[]> active = ensurePresetMap(activePreset);

        // Only the active preset is emptied; other presets keep their entries.
        active.clear();
        Zweitbelegungen.alleEntfernen();

        save();
    }

    /** Ein KeyCombo ist 'custom' wenn aktueller keys ungleich default ist. */
    public static synchronized boolean isCustom(KeyCombo combo)
    {
        // Returns false when no defaults are known, so unregistered combos never count as custom.
        int[] defaults = defaultKeys.get(combo.id);
        if (defaults == null)
        {
            return false;
        }
        // The comparison is positional, unlike findConflicts. With defaults [69, 340], keys [340,
        // 69] count as custom.
        if (defaults.length != combo.keys.size())
        {
            return true;
        }
        for (int i = 0; i < defaults.length; i++)
        {
            if (defaults[i] != combo.keys.get(i))
            {
                return true;
            }
        }
        return false;
    }

    /* ---------------------------  Presets ------------------------------ */

    public static synchronized List<String> getPresetNames()
    {
        // Returns a copy in insertion order. The built-ins come first after loading, because
        // parsePresetFile's put on an existing name keeps that name's position.
        return new ArrayList<>(presets.keySet());
    }

    public static synchronized String getActivePreset()
    {
        return activePreset;
    }

    /** Tausche activer preset aus und zeige seine Tasten. */
    public static synchronized void setActivePreset(String name)
    {
        // Unknown names are ignored without saving.
        if (!presets.containsKey(name))
        {
            return;
        }

        activePreset = name;

        /* Alle Registrierten KeyCombos zurueck auf BBS-Build in defaults. */
        for (KeyCombo combo : registry.values())
        {
            // Every combo is first put back to its defaults, so ids the new preset does not
            // mention lose the previous preset's keys.
            int[] defaults = defaultKeys.get(combo.id);
            if (defaults != null)
            {
                applyKeys(combo, defaults);
            }
        }

        /* Zweitbelegungen des vorigen Presets ebenfalls zurueckholen, sonst
         * schleppt man die Belegungen des vorigen Schemas unbemerkt mit. */
        Zweitbelegungen.alleEntfernen();

        /* Neue active preset overrides anwenden (oder bei Defaults bleiben). */
        Map<String, int[]> active = presets.get(name);

        if (active != null)
        {
            for (Map.Entry<String, int[]> e : active.entrySet())
            {
                // Entries whose target is not registered are skipped by anwenden but stay in the
                // map for later use.
                anwenden(e.getKey(), e.getValue());
            }
        }

        save();
    }

    /**
     * Creates an empty preset without activating it. Null, empty and existing names are ignored.
     */
    public static synchronized void createPreset(String name)
    {
        if (name == null || name.isEmpty() || presets.containsKey(name))
        {
            return;
        }

        presets.put(name, new LinkedHashMap<>());

        save();
    }

    public static synchronized void deletePreset(String name)
    {
        // Guard for the fallback preset.
        if (PRESET_DEFAULT.equals(name))
        {
            /* Default-Preset ist nicht loeschbar. */
            return;
        }

        // Removing an unknown name changes nothing, but the file is still saved below.
        presets.remove(name);

        if (activePreset.equals(name))
        {
            // activePreset is set directly first, so it never names the removed map, even if
            // setActivePreset returns early because PRESET_DEFAULT has no map. When it does run,
            // setActivePreset restores defaults and saves.
            activePreset = PRESET_DEFAULT;
            setActivePreset(PRESET_DEFAULT);
        }
        else
        {
            save();
        }
    }

    /**
     * Speichere die aktuellen Belegungen in einem Preset mit dem angegebenen
     * Namen und mache es aktiv.
     */
    public static synchronized void snapshotCurrentAs(String name)
    {
        // Only custom combos get an entry. Ids still at their defaults fall back to those defaults
        // whenever this preset is applied.
        Map<String, int[]> map = new LinkedHashMap<>();

        for (KeyCombo combo : registry.values())
        {
            if (isCustom(combo))
            {
                int[] arr = new int[combo.keys.size()];
                for (int i = 0; i < combo.keys.size(); i++)
                {
                    arr[i] = combo.keys.get(i);
                }
                map.put(combo.id, arr);
            }

            /* Eine hinterlegte Zweitbelegung gehoert unter ihrem eigenen Schluessel mit ins
             * Preset. */
            int[] zweit = zweitAlsFeld(combo);
            // zweitAlsFeld returns null when there is no non-empty secondary binding, so nothing
            // is stored for it.
            if (zweit != null)
            {
                map.put(Zweitbelegungen.zweitId(combo.id), zweit);
            }
        }

        // This replaces any preset of the same name, built-ins included. Nothing is re-applied,
        // because the live keys already match the snapshot.
        presets.put(name, map);
        activePreset = name;

        save();
    }

    /* ------- Erfassung von Aenderungen ------- */

    public static synchronized void onComboEdited(KeyCombo combo)
    {
        /* Nur speichern, wenn es vom Default abweicht oder kein Default bekannt ist. */
        Map<String, int[]> active = ensurePresetMap(activePreset);
        // Example: with defaults [69], an edit back to [69] removes the entry and an edit to [81]
        // stores [81]. A combo with unknown defaults is always stored.
        boolean defaultsKnown = defaultKeys.containsKey(combo.id);

        if (defaultsKnown && !isCustom(combo))
        {
            active.remove(combo.id);
        }
        else
        {
            int[] arr = new int[combo.keys.size()];

            for (int i = 0; i < combo.keys.size(); i++)
            {
                arr[i] = combo.keys.get(i);
            }

            active.put(combo.id, arr);
        }

        save();
    }

    /**
     * Hinterlegt eine Zweitbelegung in die aktuelle Belegung mit.
     */
    public static synchronized void onZweitbelegungEdited(KeyCombo combo)
    {
        // Same validity rule as register; invalid combos change nothing and trigger no save.
        if (combo == null || combo.id == null || combo.id.isEmpty())
        {
            return;
        }

        Map<String, int[]> active = ensurePresetMap(activePreset);

        int[] zweit = zweitAlsFeld(combo);

        // An empty secondary binding also yields null, so it is removed instead of being stored as
        // [].
        if (zweit == null)
        {
            active.remove(Zweitbelegungen.zweitId(combo.id));
        }
        else
        {
            active.put(Zweitbelegungen.zweitId(combo.id), zweit);
        }

        save();
    }

    /**
     * Einen gespeicherten Eintrag an die richtige Stelle setzen.
     */
    private static boolean anwenden(String id, int[] keys)
    {
        // Secondary ids are resolved through their primary id to the registered combo. The boolean
        // reports whether a target existed, and loadFromDisk counts it.
        if (Zweitbelegungen.istZweitId(id))
        {
            KeyCombo primaer = registry.get(Zweitbelegungen.primaerId(id));

            if (primaer == null)
            {
                return false;
            }

            Zweitbelegungen.setzen(primaer, keys);
            return true;
        }

        KeyCombo combo = registry.get(id);

        if (combo == null)
        {
            return false;
        }

        applyKeys(combo, keys);

        return true;
    }

    /** Die Zweitbelegung als reine Taste Liste fur Preset-Flache, oder null. */
    private static int[] zweitAlsFeld(KeyCombo combo)
    {
        // Null when Zweitbelegungen holds nothing for this combo or its keys are empty.
        KeyCombo zweit = Zweitbelegungen.hinterlegt(combo);

        if (zweit == null || zweit.keys.isEmpty())
        {
            return null;
        }

        int[] arr = new int[zweit.keys.size()];

        for (int i = 0; i < arr.length; i++)
        {
            arr[i] = zweit.keys.get(i);
        }

        return arr;
    }

    private static Map<String, int[]> ensurePresetMap(String name)
    {
        // Creates an empty map on demand, so edits made while activePreset names no map still have
        // a place to go.
        return presets.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private static void applyKeys(KeyCombo combo, int[] keys)
    {
        // The list is changed in place, so combo.keys must be mutable. Zero codes are dropped, so
        // [69, 0] becomes [69].
        combo.keys.clear();
        for (int k : keys)
        {
            if (k != 0)
            {
                combo.keys.add(k);
            }
        }
    }

    /* Speichern to/from disk */

    public static File getFile()
    {
        // Resolves to bbs/keybind_presets.json inside the config directory reported by the Fabric
        // loader.
        File configRoot = FabricLoader.getInstance().getConfigDir().toFile();
        File bbsDir = new File(configRoot, "bbs");
        return new File(bbsDir, "keybind_presets.json");
    }

    /** Alte single-config Datei. */
    public static File getLegacyFile()
    {
        // The flat file is only read when keybind_presets.json is absent.
        File configRoot = FabricLoader.getInstance().getConfigDir().toFile();
        File bbsDir = new File(configRoot, "bbs");
        return new File(bbsDir, "keybinds.json");
    }

    public static synchronized void loadFromDisk()
    {
        // Set before any reading, so it is true even when parsing throws; register relies on it.
        loaded = true;

        File file = getFile();

        /* Build-in Presets erstellen. */
        presets.computeIfAbsent(PRESET_DEFAULT, k -> new LinkedHashMap<>());
        // computeIfAbsent builds each built-in only when no map exists. The file parsed below then
        // replaces same-named maps, so a saved, edited Left-Hand preset takes precedence over the
        // built-in layout.
        presets.computeIfAbsent(PRESET_LEFT_HAND, k -> LinkeHandVorgaben.buildLeftHandLayout());
        presets.computeIfAbsent(PRESET_LEFT_HAND_MOUSE, k -> LinkeHandVorgaben.buildLeftHandMouseLayout());

        if (file.exists())
        {
            try
            {
                parsePresetFile(file);

                LOG.info("Loaded keybind presets from {}", file);
            }
            catch (Exception ex)
            {
                // Maps and the active name parsed before the exception remain in place.
                LOG.error("Failed to load keybind presets, using defaults", ex);
            }
        }
        else
        {
            /* Keine Preset-Datei: eine vorhandene flache Alt-Datei wird in
            das Left-Hand-Preset uebernommen. */
            File legacy = getLegacyFile();

            // When the legacy file cannot be read, its exception is swallowed and the active
            // preset stays as it was.
            if (legacy.exists())
            {
                try
                {
                    String body = readAll(legacy);
                    // The legacy file has the same flat shape as one preset body.
                    Map<String, int[]> parsed = parseFlatJson(body);

                    /* Die flache Alt-Belegung ersetzt das Left-Hand-Preset und wird aktiv. */
                    if (!parsed.isEmpty())
                    {
                        // Replaces the built-in Left-Hand map as a whole rather than merging into
                        // it.
                        presets.put(PRESET_LEFT_HAND, parsed);
                        activePreset = PRESET_LEFT_HAND;

                        LOG.info("Migrated legacy keybinds.json into '{}' preset", PRESET_LEFT_HAND);
                    }
                }
                catch (Exception ignored) {}
            }
            else
            {
                /* Weder neue noch alte Datei: neue Nutzer starten mit dem Left-Hand-Preset. */
                activePreset = PRESET_LEFT_HAND;
            }

            // Writes keybind_presets.json, so the next start takes the file branch and the
            // migration happens once.
            save();
        }

        /* Active Overrides sofort anwenden. */
        Map<String, int[]> active = presets.get(activePreset);
        // Entries are applied on top of the keys the combos currently hold; nothing resets them to
        // defaults first.
        if (active != null)
        {
            int applied = 0;
            for (Map.Entry<String, int[]> e : active.entrySet())
            {
                // Counts only entries with a registered target. Combos registered later receive
                // theirs through register.
                if (anwenden(e.getKey(), e.getValue()))
                {
                    applied++;
                }
            }
            LOG.info("Applied {} active overrides from preset '{}'", applied, activePreset);
        }

        LOG.info("Registry has {} KeyCombos at loadFromDisk time. Presets: {}", registry.size(), presets.keySet());
    }

    public static synchronized void save()
    {
        File file = getFile();

        /* Manueller JSON-Schreiber. */
        if (file.getParentFile().exists() == false)
        {
            // Creates the bbs folder on first save.
            file.getParentFile().mkdirs();
        }

        // FileWriter truncates the file, so every save rewrites it completely, for example
        // {"active": "Left-Hand", "presets": {"BBS Default": {}, "Left-Hand": {"next": [69]}}}
        // with indentation.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
        {
            writer.write("{\n");
            writer.write("  \"active\": \"");
            // Only backslashes and quotes are escaped; see escape.
            writer.write(escape(activePreset));
            writer.write("\",\n");
            writer.write("  \"presets\": {\n");

            List<String> names = new ArrayList<>(presets.keySet());
            for (int n = 0; n < names.size(); n++)
            {
                String name = names.get(n);
                Map<String, int[]> map = presets.get(name);

                writer.write("    \"");
                writer.write(escape(name));
                writer.write("\": {");

                // An empty or missing map is written as {} on the same line as its name.
                if (map != null && !map.isEmpty())
                {
                    writer.write("\n");

                    List<String> ids = new ArrayList<>(map.keySet());
                    for (int i = 0; i < ids.size(); i++)
                    {
                        String id = ids.get(i);
                        int[] keys = map.get(id);

                        writer.write("      \"");
                        writer.write(escape(id));
                        writer.write("\": [");

                        for (int k = 0; k < keys.length; k++)
                        {
                            if (k > 0)
                            {
                                writer.write(", ");
                            }

                            writer.write(Integer.toString(keys[k]));
                        }

                        writer.write("]");

                        // Commas go only between entries, because the last entry in each map gets
                        // none.
                        if (i < ids.size() - 1)
                        {
                            writer.write(",");
                        }

                        writer.write("\n");
                    }

                    writer.write("    }");
                }
                else
                {
                    writer.write("}");
                }

                // The same comma rule applies between presets.
                if (n < names.size() - 1)
                {
                    writer.write(",");
                }

                writer.write("\n");
            }

            writer.write("  }\n");
            writer.write("}\n");
        }
        catch (Exception ex)
        {
            LOG.error("Failed to save keybind presets", ex);
        }
    }

    /* ------------------------------ Lesen / Parsen ------- */

    private static String readAll(File file) throws Exception
    {
        // Reads line by line and ends each line with '\n', so the result always ends with a
        // newline when the file has lines.
        try (BufferedReader r = new BufferedReader(new FileReader(file)))
        {
            StringBuilder sb = new StringBuilder();

            String line;

            while ((line = r.readLine()) != null)
            {
                sb.append(line).append('\n');
            }

            return sb.toString();
        }
    }

    /** Liest das Format mit "active" und "presets" (Objekt aus flachen
     *  Objekten) von Hand.
     */
    private static void parsePresetFile(File file) throws Exception
    {
        // Existing maps are not cleared. Names in the file replace same-named maps, and built-ins
        // missing from the file are kept.
        String s = readAll(file);

        int n = s.length();

        int i;

        /* Active */
        int activeIdx = s.indexOf("\"active\"");
        // When the "active" key is missing, activePreset keeps its current value.
        if (activeIdx >= 0)
        {
            // Finds the colon after the key, then the quotes that delimit the value.
            int colon = s.indexOf(':', activeIdx);
            int q1 = s.indexOf('"', colon);
            int q2 = s.indexOf('"', q1 + 1);

            // The name is used verbatim, with no unescaping.
            if (q1 > 0 && q2 > q1)
            {
                activePreset = s.substring(q1 + 1, q2);
            }
        }

        /* presets */
        int presetsIdx = s.indexOf("\"presets\"");

        if (presetsIdx < 0)
        {
            return;
        }

        // The brace that opens the object holding all presets.
        int openBrace = s.indexOf('{', presetsIdx);
        if (openBrace < 0)
        {
            return;
        }

        i = openBrace + 1;

        while (i < n)
        {
            /* Parse jede preset: gets name and inner flat dict. */
            while (i < n && s.charAt(i) != '"' && s.charAt(i) != '}')
            {
                // Skips whitespace and commas until the next preset name or the closing brace.
                i++;
            }

            // The closing brace of the presets object, or the end of the text, ends the loop.
            if (i >= n || s.charAt(i) == '}')
            {
                break;
            }

            int nameStart = i + 1;
            int nameEnd = s.indexOf('"', nameStart);

            if (nameEnd < 0)
            {
                break;
            }

            // The preset name is taken verbatim between its quotes.
            String name = s.substring(nameStart, nameEnd);
            i = nameEnd + 1;

            // The brace that opens this preset's flat map.
            int bodyStart = s.indexOf('{', i);

            if (bodyStart < 0)
            {
                break;
            }

            // Counts braces until the matching close. For {"next": [69]}, depth drops from 1 to 0
            // at the last character, and j stops there.
            int depth = 1;
            int j = bodyStart + 1;

            while (j < n && depth > 0)
            {
                char c = s.charAt(j);

                if (c == '{')
                {
                    depth++;
                }
                else if (c == '}')
                {
                    depth--;
                }

                if (depth == 0)
                {
                    break;
                }

                j++;
            }

            // An unclosed body stops parsing; presets read before it remain.
            if (j >= n)
            {
                break;
            }

            // The substring includes both braces. parseFlatJson only looks for quotes and
            // brackets, so the braces do no harm.
            String body = s.substring(bodyStart, j + 1);
            Map<String, int[]> parsed = parseFlatJson(body);
            presets.put(name, parsed);
            // Continues after this preset's closing brace.
            i = j + 1;
        }
    }

    /** 'Flat' JSON Objekt of the shape {"id": [1,2,3], "id2": [4], ...}. */
    private static Map<String, int[]> parseFlatJson(String s)
    {
        // Keeps file order, so save writes ids back in the same sequence.
        Map<String, int[]> result = new LinkedHashMap<>();

        int i = 0;
        int n = s.length();

        while (i < n)
        {
            /* Anfang des Schluessels suchen. */
            while (i < n && s.charAt(i) != '"')
            {
                i++;
            }

            // No further quote means no more keys.
            if (i >= n)
            {
                break;
            }

            // Steps past the opening quote of the key.
            i++;

            int keyStart = i;

            while (i < n && s.charAt(i) != '"')
            {
                i++;
            }

            if (i >= n)
            {
                break;
            }

            // The key is the raw text between the quotes.
            String key = s.substring(keyStart, i);
            i++;

            /* Array-Klammern suchen. */
            int bracket = s.indexOf('[', i);

            // A key without a following array ends parsing; earlier pairs are kept.
            if (bracket < 0)
            {
                break;
            }

            // The first ']' after '[' closes the array, which is enough because arrays hold only
            // numbers.
            int closeBr = s.indexOf(']', bracket);

            if (closeBr < 0)
            {
                break;
            }

            // The text between the brackets, for example "69, 340".
            String body = s.substring(bracket + 1, closeBr);
            List<Integer> ints = new ArrayList<>();

            // Blank and non-numeric pieces are skipped, so "69, x, 340," yields [69, 340] and "[]"
            // yields an empty array.
            for (String part : body.split(","))
            {
                String t = part.trim();

                if (t.isEmpty())
                {
                    continue;
                }

                try
                {
                    ints.add(Integer.parseInt(t));
                }
                catch (NumberFormatException ignored) {}
            }

            int[] arr = new int[ints.size()];
            for (int k = 0; k < arr.length; k++)
            {
                arr[k] = ints.get(k);
            }

            // A repeated key overwrites the earlier value but keeps the earlier position.
            result.put(key, arr);
            // Parsing resumes after the array, so the next quote found starts the next key.
            i = closeBr + 1;
        }

        return result;
    }

    /* ---------- Hilfsfunktionen ------- */

    private static String escape(String s)
    {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a"b\ becomes a\"b\\.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
