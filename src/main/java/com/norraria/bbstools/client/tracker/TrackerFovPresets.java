package com.norraria.bbstools.client.tracker;

import com.norraria.bbstools.BBSToolsMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Stores named camera FOV presets and applies them to BBS's active
 * TrackerClip (its {@code fov} field).
 *
 *   /bbstools fov save &lt;name&gt;   → snapshot the active tracker's FOV
 *   /bbstools fov load &lt;name&gt;   → write the saved FOV to the active tracker and MC options
 *   /bbstools fov list           → list all saved presets
 *
 * Persistence: flat JSON under the game directory's bbs folder,
 * reloaded on first read, written via temp+atomic-rename.
 */
public final class TrackerFovPresets {
    private static final String LOG_PREFIX = "[TrackerFovPresets] ";

    /**
     * Gson maps each preset to this shape and needs the no-arg constructor. Names are compared
     * ignoring case everywhere.
     */
    public static final class Entry {
        public String name;
        public float fov;

        public Entry() {}
        public Entry(String name, float fov) {
            this.name = name;
            this.fov = fov;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<Entry>>() {}.getType();
    /**
     * This is null until the first successful loadAll and is reset by each successful saveAll.
     * Callers only ever receive copies.
     */
    private static volatile List<Entry> cache = null;

    private TrackerFovPresets() {}

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> registerCommand(dispatcher));
    }

    private static void registerCommand(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Suggestions call loadAll, which hits the cache after the first read. Matching is a
        // lowercase prefix test, so "Wi" suggests "wide".
        SuggestionProvider<FabricClientCommandSource> nameSuggest = (ctx, builder) -> {
            List<Entry> list;
            try { list = loadAll(); } catch (RuntimeException e) { return builder.buildFuture(); }
            String remaining = builder.getRemainingLowerCase();
            for (Entry e : list) {
                if (e.name != null && e.name.toLowerCase().startsWith(remaining)) {
                    builder.suggest(e.name);
                }
            }
            return builder.buildFuture();
        };

        dispatcher.register(ClientCommands.literal("bbstools")
            .then(ClientCommands.literal("fov")
                .then(ClientCommands.literal("save")
                    .then(ClientCommands.argument("name", StringArgumentType.word())
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            runSave(ctx.getSource(), name);
                            return 1;
                        })))
                .then(ClientCommands.literal("load")
                    .then(ClientCommands.argument("name", StringArgumentType.word())
                        .suggests(nameSuggest)
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            runLoad(ctx.getSource(), name);
                            return 1;
                        })))
                .then(ClientCommands.literal("list")
                    .executes(ctx -> {
                        runList(ctx.getSource());
                        return 1;
                    }))));
    }

    private static void runSave(FabricClientCommandSource source, String name) {
        // This is probed outside the try because its helpers catch their own failures and always
        // return a number.
        float fov = probeCurrentFov();
        try {
            List<Entry> list = loadAll();
            // Dropping every case-insensitive match before adding keeps one entry per name. Saving
            // "Wide" replaces "wide" and moves the entry to the end with the new spelling.
            Iterator<Entry> it = list.iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                if (e.name != null && e.name.equalsIgnoreCase(name)) it.remove();
            }
            list.add(new Entry(name, fov));
            // If this throws, the cache and file keep their previous contents, because the list is
            // a copy.
            saveAll(list);
            source.sendFeedback(Component.literal(String.format("[BBSTools] Saved FOV preset '%s' = %.2f", name, fov)));
            log("Saved preset " + name + " = " + fov);
        } catch (Exception e) {
            source.sendError(Component.literal("[BBSTools] Failed to save FOV preset: " + e.getMessage()));
            log("ERROR saving preset " + name + ": " + e);
            e.printStackTrace();
        }
    }

    private static void runLoad(FabricClientCommandSource source, String name) {
        try {
            List<Entry> list = loadAll();
            Entry hit = null;
            for (Entry e : list) {
                // The first case-insensitive match wins.
                if (e.name != null && e.name.equalsIgnoreCase(name)) { hit = e; break; }
            }
            if (hit == null) {
                source.sendError(Component.literal("[BBSTools] No FOV preset named '" + name + "'"));
                return;
            }
            // The tracker write and the MC option write both run, whether or not a tracker was
            // found.
            boolean appliedToTracker = applyFovToActiveTracker(hit.fov);
            // Also update MC's baseline FOV option; this is the only target
            // when no tracker is active.
            applyFovToMcOptions(hit.fov);
            String msg = String.format("[BBSTools] Loaded FOV preset '%s' = %.2f (%s)",
                hit.name, hit.fov,
                appliedToTracker ? "applied to active tracker" : "no active tracker, MC options only");
            source.sendFeedback(Component.literal(msg));
            log("Loaded preset " + hit.name + " = " + hit.fov + " trackerApplied=" + appliedToTracker);
        } catch (Exception e) {
            source.sendError(Component.literal("[BBSTools] Failed to load FOV preset: " + e.getMessage()));
            log("ERROR loading preset " + name + ": " + e);
            e.printStackTrace();
        }
    }

    private static void runList(FabricClientCommandSource source) {
        try {
            List<Entry> list = loadAll();
            if (list.isEmpty()) {
                source.sendFeedback(Component.literal("[BBSTools] No FOV presets saved yet. Use '/bbstools fov save <name>'."));
                return;
            }
            source.sendFeedback(Component.literal("[BBSTools] FOV presets (" + list.size() + "):"));
            for (Entry e : list) {
                source.sendFeedback(Component.literal(String.format("  - %s = %.2f", e.name, e.fov)));
            }
        } catch (Exception e) {
            source.sendError(Component.literal("[BBSTools] Failed to list FOV presets: " + e.getMessage()));
            log("ERROR list: " + e);
            e.printStackTrace();
        }
    }

    // ============ FOV probe / write paths ============

    /**
     * Try the following in order to find "the current FOV" the user wants
     * to save:
     *   1. Active TrackerClip's {@code fov} field, if a tracker is on the
     *      camera timeline at the current tick.
     *   2. MC's baseline FOV option — fallback for when no tracker is
     *      active.
     */
    private static float probeCurrentFov() {
        Float fromTracker = findActiveTrackerFov();
        if (fromTracker != null) {
            log("Probed FOV from active tracker clip: " + fromTracker);
            return fromTracker;
        }
        double mcFov = mcOptionsFov();
        log("Probed FOV from MinecraftClient.options: " + mcFov);
        return (float) mcFov;
    }

    private static Float findActiveTrackerFov() {
        TrackerClip clip = findActiveTrackerClip();
        // This returns a boxed value, where null means no tracker clip is active at the current
        // tick.
        return clip == null ? null : clip.fov.get();
    }

    /** Writes the FOV to the active tracker clip; false if there is none
     *  or the write fails. */
    private static boolean applyFovToActiveTracker(float fov) {
        TrackerClip clip = findActiveTrackerClip();
        if (clip == null) return false;
        try {
            clip.fov.set(fov);
            return true;
        } catch (Throwable t) {
            log("Failed to set tracker fov: " + t);
            return false;
        }
    }

    /** MC's options.fov is an int option. Round + clamp to 30..110. */
    private static void applyFovToMcOptions(float fov) {
        try {
            // Math.round on a float gives an int, then the value is clamped. For example, 72.6
            // becomes 73, 150 becomes 110, and 12.4 becomes 30.
            int clamped = Math.max(30, Math.min(110, Math.round(fov)));
            net.minecraft.client.Minecraft.getInstance().options.fov().set(clamped);
        } catch (Throwable t) {
            log("Failed to set MC options fov (non-fatal): " + t);
        }
    }

    /** Walk the active controller(s) → film → camera clips at the current
     *  tick and return the first TrackerClip, or null. The film field is
     *  read reflectively; clips that aren't trackers are skipped. */
    private static TrackerClip findActiveTrackerClip() {
        try {
            List<BaseFilmController> controllers = BBSModClient.getFilms().getControllers();
            if (controllers == null) return null;
            for (BaseFilmController controller : controllers) {
                // A negative tick is clamped to 0 before clips are queried.
                int tick = Math.max(0, controller.getTick());
                Film film = null;
                try {
                    java.lang.reflect.Field f;
                    // getField finds public fields, including inherited ones. getDeclaredField
                    // searches only the runtime class, so a non-public "film" declared in a
                    // superclass is not found.
                    try { f = controller.getClass().getField("film"); }
                    catch (NoSuchFieldException nf) { f = controller.getClass().getDeclaredField("film"); }
                    f.setAccessible(true);
                    Object fv = f.get(controller);
                    if (fv instanceof Film) film = (Film) fv;
                } catch (Throwable ignore) {}
                if (film == null || film.camera == null) continue;
                List<?> clipsNow = film.camera.getClips(tick);
                if (clipsNow == null || clipsNow.isEmpty()) continue;
                for (Object o : clipsNow) {
                    // Controllers are searched in list order, and the first TrackerClip found
                    // wins.
                    if (o instanceof TrackerClip) return (TrackerClip) o;
                }
            }
        } catch (Throwable t) {
            log("findActiveTrackerClip probe failed: " + t);
        }
        return null;
    }

    /** MC's baseline fov option, or 70 if it can't be read. */
    private static double mcOptionsFov() {
        try {
            // The option value is read as an Integer. Any failure returns the fixed fallback of
            // 70.
            return net.minecraft.client.Minecraft.getInstance().options.fov().get();
        } catch (Throwable t) {
            return 70.0;
        }
    }

    // ============ persistence ============

    private static Path presetsFile() {
        Path runDir = Minecraft.getInstance().gameDirectory.toPath();
        return runDir.resolve("bbs").resolve("fov-presets.json");
    }

    /**
     * loadAll and saveAll share the class lock, so a read cannot interleave with a write of the
     * file or cache.
     */
    public static synchronized List<Entry> loadAll() {
        // A copy is returned so callers can edit it, as runSave does, without touching the cache.
        if (cache != null) return new ArrayList<>(cache);
        Path file = presetsFile();
        List<Entry> list = new ArrayList<>();
        try {
            if (Files.exists(file)) {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                // A blank file means no presets. Null entries and entries with a null name are
                // dropped.
                if (!json.isBlank()) {
                    List<Entry> parsed = GSON.fromJson(json, LIST_TYPE);
                    if (parsed != null) {
                        for (Entry e : parsed) if (e != null && e.name != null) list.add(e);
                    }
                }
                log("Loaded " + list.size() + " preset(s) from " + file);
            }
        } catch (Exception e) {
            // After a read or parse failure the cache stays unset and the caller gets an error,
            // so the file is read again on the next call and is not overwritten.
            log("Failed to read preset file " + file + ": " + e);
            throw new IllegalStateException("Failed to read preset file " + file + ": " + e, e);
        }
        // The cache is set only after a successful read.
        cache = list;
        return new ArrayList<>(list);
    }

    public static synchronized void saveAll(List<Entry> list) throws IOException {
        Path file = presetsFile();
        Files.createDirectories(file.getParent());
        String json = GSON.toJson(list, LIST_TYPE);
        // The temp file sits in the same directory so the rename can be atomic and readers never
        // see a half-written file.
        Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
        Files.write(tmp, json.getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicFail) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // The cache is updated only after the file is in place. It is copied so later edits to the
        // caller's list do not leak in.
        cache = new ArrayList<>(list);
        log("Persisted " + list.size() + " preset(s) to " + file);
    }

    private static void log(String msg) {
        try {
            // If the mod logger cannot be used, the line goes to stdout instead.
            BBSToolsMod.LOG.info(LOG_PREFIX + msg);
        } catch (Throwable ignore) {
            System.out.println(LOG_PREFIX + msg);
        }
    }

    private static java.util.concurrent.CompletableFuture<?> unusedAsyncPlaceholder() { return null; }
}
