/*
 * Drives the companion's client features through the simulated host. It uses chat commands sent by
 * Main.input, key presses in the game view, the key-binding editor on the dashboard overlay, and
 * HUD lines read from ClientStart. ClientStart.start() runs before each test. The fields capture
 * perf settings when the instance is made, and restore() puts them back along with the HUD flag,
 * sprint FOV, transparency, undo stack, game FOV, sky clock and overlay, since the tests share
 * that static state.
 */
package com.norraria.bbstools.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.norraria.bbstools.client.editorcam.EditorCamHandler;
import com.norraria.bbstools.client.blockanim.BlockAnimation;
import com.norraria.bbstools.client.keybinds.BBSToolsKeys;
import com.norraria.bbstools.client.keybinds.KeybindOverrides;
import com.norraria.bbstools.client.keybinds.UIKeybindEditor;
import com.norraria.bbstools.client.qol.QuickWinKeybinds;
import com.norraria.bbstools.client.tracker.SprintFovState;
import com.norraria.bbstools.client.tracker.TrackerFovPresets;
import com.norraria.bbstools.client.ui.theme.BBSToolsTransparency;
import com.norraria.bbstools.client.ui.undo.BBSToolsUndoStack;
import com.norraria.bbstools.client.ui.undo.UIBBSToolsUndoOverlay;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.norraria.bbstools.perf.BBSPerfHud;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;
import braridor.bbs_mod.client.BBSPipelines;
import braridor.bbs_mod.film.markers.TimerCue;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.elements.IUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.UIKeybind;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.utils.UILabel;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The companion's client start: its commands (and the server commands it registers) typed into
 * chat, its keys, key-binding presets and editor, and its HUD lines.
 */
class BBSToolsClientTest
{
    /**
     * JUnit builds a new instance per test, so these hold the values each test starts from.
     */
    private final boolean lod = BBSPerfConfig.ENABLE_LOD;
    private final boolean culling = BBSPerfConfig.ENABLE_DISTANCE_CULLING;
    private final double distance = BBSPerfConfig.MAX_RENDER_DISTANCE_SQ;
    private final double shadow = BBSPerfConfig.SHADOW_CULLING_DISTANCE_SQ;
    private final double detail = BBSPerfConfig.LOD_DETAIL_RADIUS_SQ;

    @BeforeEach
    void start() throws Exception
    {
        ClientStart.start();
    }

    @AfterEach
    void restore()
    {
        BBSPerfConfig.ENABLE_LOD = this.lod;
        BBSPerfConfig.ENABLE_DISTANCE_CULLING = this.culling;
        BBSPerfConfig.MAX_RENDER_DISTANCE_SQ = this.distance;
        BBSPerfConfig.SHADOW_CULLING_DISTANCE_SQ = this.shadow;
        BBSPerfConfig.LOD_DETAIL_RADIUS_SQ = this.detail;
        BBSPerfHud.ENABLED = false;
        SprintFovState.MANUAL_SPRINT = false;
        BBSToolsTransparency.PANEL_BG_ALPHA = 1F;
        BBSToolsUndoStack.clear();
        // FOV and the sky clock are reset through the game itself; sky unfreeze turns the clock
        // back on after the freeze test.
        Minecraft.getInstance().options.fov().set(70);
        Main.input("/bbstools sky unfreeze");
        Bedienung.dashboard().overlay.removeAll();
    }

    private static String say(String line)
    {
        // Joins the output lines with newlines so contains and startsWith can search all of them
        // at once.
        return String.join("\n", Main.input(line));
    }

    /** The game view has the input (no screen open). */
    private static void inWorld()
    {
        Bedienung.dashboard();
        // With no screen open the game view gets the keys, as the F4, F8 and Ctrl+Alt+T tests
        // need.
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Test
    void cinematicDistanceSetsTheCullRadiusAndRefusesOutOfRange()
    {
        // The radius is stored squared: 300 × 300 = 90000.
        assertTrue(say("/bbstools cinematic-distance 300").contains("max draw = 300 blocks (squared = 90000)"));
        assertEquals(90000, BBSPerfConfig.MAX_RENDER_DISTANCE_SQ);
        say("/bbstools cinematic-distance off");
        assertFalse(BBSPerfConfig.ENABLE_DISTANCE_CULLING);

        // 5000 is over the argument's limit of 2048, so the command is refused and the stored
        // 90000 stays.
        assertTrue(say("/bbstools cinematic-distance 5000").startsWith("Integer must not be more than 2048, found 5000"));
        assertEquals(90000, BBSPerfConfig.MAX_RENDER_DISTANCE_SQ);
    }

    @Test
    void cinematicProfileWidensAndRestores()
    {
        say("/bbstools cinematic on");
        // The profile turns LOD off and widens to 1024²; off sets 96² and turns LOD back on.
        assertEquals(1024 * 1024, BBSPerfConfig.MAX_RENDER_DISTANCE_SQ);
        assertFalse(BBSPerfConfig.ENABLE_LOD);
        say("/bbstools cinematic off");
        assertEquals(96 * 96, BBSPerfConfig.MAX_RENDER_DISTANCE_SQ);
        assertTrue(BBSPerfConfig.ENABLE_LOD);
    }

    @Test
    void sprintFovToggles()
    {
        assertTrue(say("/bbstools sprintfov toggle").contains("sprint FOV manual = ON"));
        assertTrue(SprintFovState.MANUAL_SPRINT);
    }

    @Test
    void fovPresetsSaveLoadListAndClamp() throws Exception
    {
        // The file is removed first, so the isFile check shows the save wrote it.
        new File("run/bbs/fov-presets.json").delete();
        Minecraft.getInstance().options.fov().set(90);
        assertTrue(say("/bbstools fov save wide").contains("Saved FOV preset 'wide' = 90.00"));
        assertTrue(new File("run/bbs/fov-presets.json").isFile());

        Minecraft.getInstance().options.fov().set(70);
        say("/bbstools fov load wide");
        assertEquals(90, Minecraft.getInstance().options.fov().get());
        assertTrue(say("/bbstools fov list").contains("- wide = 90.00"));

        // saveAll stores a 150° preset directly; loading it clamps to 110, the top of the 30..110
        // range.
        TrackerFovPresets.saveAll(List.of(new TrackerFovPresets.Entry("fisheye", 150F)));
        say("/bbstools fov load fisheye");
        assertEquals(110, Minecraft.getInstance().options.fov().get(), "the game's FOV stays in 30..110");
        assertTrue(say("/bbstools fov load nope").contains("No FOV preset named 'nope'"));
    }

    @Test
    void savingAFovPresetKeepsAPresetFileThatCannotBeRead() throws Exception
    {
        Path file = Path.of("run/bbs/fov-presets.json");
        // The static cache is cleared through reflection, so the save that follows meets the file,
        // which holds cut-off JSON.
        Field cache = TrackerFovPresets.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, null);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[{\"name\": \"wide\", \"fov\": 90},");

        // The file can't be read, so the save reports failure and leaves the file as it was
        // instead of writing only the new preset.
        assertTrue(say("/bbstools fov save tele").contains("Failed to save FOV preset"));
        assertEquals("[{\"name\": \"wide\", \"fov\": 90},", Files.readString(file), "the stored presets are not overwritten");
        Files.delete(file);
    }

    @Test
    void recordWorldStartsAndStopsTheRecordingModsRecording()
    {
        assertTrue(say("/bbstools record-world status").contains("recording: no"));
        assertTrue(say("/bbstools record-world start").contains("Flashback recording started."));
        assertTrue(say("/bbstools record-world status").contains("recording: yes"));

        String stop = say("/bbstools record-world stop");
        assertTrue(stop.contains("Flashback recording stopped") && stop.contains("would write") && stop.contains(".zip"), stop);
        assertTrue(say("/bbstools record-world status").contains("recording: no"));
    }

    @Test
    void rippleDeleteRemovesTheSelectedClipAndPullsTheLaterOnesIn() throws Exception
    {
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "ripple_film");
        Clip[] clips = new Clip[3];

        for (int i = 0; i < 3; i++)
        {
            clips[i] = new TrackerClip();
            // Clips run 0..20, 20..50 and 50..60.
            clips[i].tick.set(new int[] {0, 20, 50}[i]);
            clips[i].duration.set(new int[] {20, 30, 10}[i]);
            panel.getData().camera.addClip(clips[i]);
        }

        panel.cameraEditor.pickClip(clips[1]);
        // Deleting the 30-tick middle clip moves the clip after it from 50 to 50 − 30 = 20; the
        // clip before stays at 0.
        assertTrue(say("/bbstools ripple-delete").contains("shifted 1 trailing clips left"));
        assertEquals(List.of(clips[0], clips[2]), panel.getData().camera.get());
        assertEquals(20, clips[2].tick.get());
        assertEquals(0, clips[0].tick.get());
    }

    @Test
    void bbsanimClearDropsTheAnimatedBlocks()
    {
        Main.input("/setblock 7 64 7 minecraft:stone");
        // A region of the one stone block gives one animated block; the block is set back to air
        // at the end.
        assertEquals(1, BlockAnimation.captureAndAnimateRegion(new BlockPos(7, 64, 7), new BlockPos(7, 64, 7), new Vec3(0, 2, 0), 1F));
        assertTrue(say("/bbsanim clear").contains("Cleared block animation"));
        assertTrue(BlockAnimation.getActiveBlocks().isEmpty());
        Main.input("/setblock 7 64 7 minecraft:air");
    }

    @Test
    void skinIsFetchedFromAUrlIntoTheEditorsAssets() throws Exception
    {
        // Port 0 lets the system pick a free loopback port; the handler returns a blank 64×64 PNG
        // for paths ending in .png and the text hi for anything else.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();

        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
        server.createContext("/", (exchange) ->
        {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png.toByteArray() : "hi".getBytes();

            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        try
        {
            String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();

            // A PNG is saved under assets:skins with the given name and loads as a 64-wide
            // texture; a text body is reported as not an image.
            assertTrue(fetch("alex", base + "/alex.png").contains("alex (64x64) saved as assets:skins/alex.png"));
            assertEquals(64, BBSModClient.getTextures().getTexture(Link.create("assets:skins/alex.png")).width);
            assertTrue(fetch("note", base + "/note.txt").endsWith("/note.txt is not an image"));
        }
        finally
        {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    /** The command's output up to the line the download reports on the client thread. */
    private static String fetch(String name, String url) throws InterruptedException
    {
        String out = say("/bbstools skin " + name + " " + url);

        // The first reply is one line and the download's line comes later. The loop ticks every 50
        // ms, up to 100 times (5 s), until a second line shows up, and returns what it has if none
        // does.
        for (int i = 0; i < 100 && !out.contains("\n"); i++)
        {
            Thread.sleep(50);

            String more = say("tick 1");
            out += more.isEmpty() ? "" : "\n" + more;
        }

        return out;
    }

    @Test
    void developmentCommandsOnlyInDevelopment() throws Exception
    {
        boolean fast = BBSPerfConfig.CROWD_IRIS_FAST_PATH;

        // Outside development the fastpath argument does not exist, so the command parser rejects
        // it.
        assertFalse(QuickWinKeybinds.DEV_ENV);
        assertTrue(say("/bbstools fastpath status").startsWith("Incorrect argument for command"));

        // development() enables the development-only subcommands; each flag they set is put back
        // right after it is checked.
        ClientStart.development();
        assertTrue(say("/bbstools fastpath on").startsWith("CrowdIris fast-path ON"));
        assertTrue(BBSPerfConfig.CROWD_IRIS_FAST_PATH);
        BBSPerfConfig.CROWD_IRIS_FAST_PATH = fast;
        assertTrue(say("/bbstools replay-fast-path on").startsWith("BBSTools replay-fast-path ON"));
        assertTrue(BBSPerfConfig.ENABLE_FAST_PATH);
        BBSPerfConfig.ENABLE_FAST_PATH = false;
    }

    @Test
    void skyFreezeStopsTheClockAndTodSetsIt()
    {
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();

        // noon is 6000 ticks; the freeze turns ADVANCE_TIME off, so five ticks leave the clock
        // where it was.
        assertTrue(say("/bbstools tod noon").contains("time set to noon (6000 ticks)"));
        say("/bbstools sky freeze");
        assertFalse(level.getGameRules().get(GameRules.ADVANCE_TIME));
        long frozen = level.getDefaultClockTime();
        Main.input("tick 5");
        assertEquals(frozen, level.getDefaultClockTime());

        say("/bbstools tod 18000");
        assertEquals(18000, level.getDefaultClockTime());
        // 30000 is over the 24000 limit and is refused, leaving 18000.
        assertTrue(say("/bbstools tod 30000").startsWith("Integer must not be more than 24000, found 30000"));
        assertEquals(18000, level.getDefaultClockTime());
    }

    @Test
    void deleteGrassClearsOnlyGrassAroundThePlayer()
    {
        ServerLevel level = Minecraft.getInstance().getSingleplayerServer().overworld();

        // From 200 64 200, both grass blocks lie within radius 8, one and three blocks away, and
        // count 2; the stone beside them stays.
        Main.input("/tp 200 64 200");
        Main.input("/setblock 201 64 200 minecraft:short_grass");
        Main.input("/setblock 200 64 203 minecraft:tall_grass");
        Main.input("/setblock 202 64 200 minecraft:stone");
        assertTrue(say("/bbstools deletegrass 8").contains("cleared 2 grass blocks"));
        assertTrue(level.getBlockState(new BlockPos(201, 64, 200)).isAir());
        assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(202, 64, 200)).getBlock());
        // The stone is removed and the player sent back so other tests find the same area.
        Main.input("/setblock 202 64 200 minecraft:air");
        Main.input("/tp 0 64 0");
    }

    @Test
    void f4SwitchesTheCinematicProfileOnTheActionBar()
    {
        inWorld();
        // LOD starts on so the F4 toggle goes to the cinematic side: LOD off and 1024² draw
        // distance.
        BBSPerfConfig.ENABLE_LOD = true;
        assertTrue(Main.input("key F4").contains("[bbstools] Cinematic mode ON — visibility maximized"));
        assertFalse(BBSPerfConfig.ENABLE_LOD);
        assertEquals(1024 * 1024, BBSPerfConfig.MAX_RENDER_DISTANCE_SQ);
    }

    @Test
    void f8ReloadsTheEditorsShadersWithoutTheShaderMod()
    {
        inWorld();
        // Kept to show, by identity, that F8 builds new pipeline objects.
        RenderPipeline outline = BBSPipelines.getReplayOutline();
        assertTrue(Main.input("key F8").contains("[BBSTools] BBS core/instancing shaders reloaded (Iris skipped)"));
        assertNotSame(outline, BBSPipelines.getReplayOutline(), "the pipelines are built anew");

        /* F8 also cycles the editor camera; Shift+F8 goes back to the player's view */
        Main.input("tick 1");
        Main.input("key shift+F8");
        assertFalse(EditorCamHandler.isActive());
    }

    @Test
    void ctrlAltTTogglesTransparencyWithAnUndoEntry()
    {
        inWorld();
        // Starting from full opacity, the toggle goes to the last user value, 0.4, shown as 40%.
        // It adds one undo entry, and undoing returns the alpha to 1.
        BBSToolsTransparency.LAST_USER_VALUE = 0.4F;
        assertTrue(Main.input("key ctrl+alt+T").contains("[BBSTools] Editor-Hintergrund-Transparenz: 40%"));
        assertEquals(0.4F, BBSToolsTransparency.PANEL_BG_ALPHA, 1e-6F);

        BBSToolsUndoStack.undo();
        assertEquals(1F, BBSToolsTransparency.PANEL_BG_ALPHA, 1e-6F);
    }

    @Test
    void presetsFromTheFileAndTheEditorMarkConflictsAndRebind() throws Exception
    {
        Path file = KeybindOverrides.getFile().toPath();
        String before = KeybindOverrides.getActivePreset();

        // The file makes Mine active with test.first on 71. The assertion below shows that is G,
        // the default of test.second, so the two conflict.
        Files.writeString(file, "{\"active\": \"Mine\", \"presets\": {\"Mine\": {\"test.first\": [71]}}}");
        KeybindOverrides.loadFromDisk();

        KeyCombo first = new KeyCombo("test.first", IKey.constant("First"), GLFW.GLFW_KEY_F5);
        KeyCombo second = new KeyCombo("test.second", IKey.constant("Second"), GLFW.GLFW_KEY_G);
        KeybindOverrides.register(first);
        KeybindOverrides.register(second);
        // Registering applies the active preset over the F5 default.
        assertEquals(List.of(GLFW.GLFW_KEY_G), first.keys, "the active preset's key");

        UIDashboard dashboard = Bedienung.dashboard();
        UIKeybindEditor editor = new UIKeybindEditor();
        UIOverlay.addOverlay(dashboard.context, editor, 400, 0.9F);
        Main.input("tick 1");
        Bedienung.klick(editor.search);
        Main.input("type test.");
        Main.input("tick 1");
        // Both conflicting names carry the §c prefix in the list.
        assertTrue(labels(editor).containsAll(List.of("§cFirst", "§cSecond")), labels(editor).toString());

        Bedienung.klick(all(editor.list, UIKeybind.class).stream().filter((f) -> f.combo.id.equals("test.second")).findFirst().orElseThrow());
        // Rebinding test.second to H ends the conflict, drops both prefixes and writes H as 72
        // under the active preset in the file.
        Main.input("key H");
        assertEquals(List.of(GLFW.GLFW_KEY_H), second.keys);
        assertTrue(labels(editor).containsAll(List.of("First", "Second")), labels(editor).toString());
        assertTrue(Files.readString(file).contains("\"test.second\": [72]"), Files.readString(file));

        // The rebind went onto the undo stack; undoing brings G back.
        BBSToolsUndoStack.undo();
        assertEquals(List.of(GLFW.GLFW_KEY_G), second.keys);

        Bedienung.klick(editor.newPreset);
        String custom = KeybindOverrides.getActivePreset();
        // The new preset starts from the defaults, so test.first is F5 again rather than Mine's G.
        assertEquals(List.of(GLFW.GLFW_KEY_F5), first.keys, "a new preset starts from the defaults");
        // The presets made here are deleted and the earlier active preset is restored.
        KeybindOverrides.deletePreset(custom);
        KeybindOverrides.setActivePreset(before);
        KeybindOverrides.deletePreset("Mine");
    }

    @Test
    void aNewPresetAfterADeletedOneIsANewPreset()
    {
        String before = KeybindOverrides.getActivePreset();
        UIKeybindEditor editor = new UIKeybindEditor();
        UIOverlay.addOverlay(Bedienung.dashboard().context, editor, 400, 0.9F);
        Main.input("tick 1");

        Bedienung.klick(editor.newPreset);
        String first = KeybindOverrides.getActivePreset();
        Bedienung.klick(editor.newPreset);
        String second = KeybindOverrides.getActivePreset();
        // Deleting the first leaves only the second; the third new preset must not take the
        // second's name.
        KeybindOverrides.deletePreset(first);
        Bedienung.klick(editor.newPreset);
        String third = KeybindOverrides.getActivePreset();

        assertNotEquals(second, third, "not the preset that is still there");
        KeybindOverrides.deletePreset(second);
        KeybindOverrides.deletePreset(third);
        KeybindOverrides.setActivePreset(before);
    }

    @Test
    void theLeftHandPresetBindsTheKeybindEditorsKey() throws Exception
    {
        String before = KeybindOverrides.getActivePreset();

        /* the built-in presets again, as a start without them in the file makes them */
        KeybindOverrides.deletePreset(KeybindOverrides.PRESET_LEFT_HAND);
        KeybindOverrides.deletePreset(KeybindOverrides.PRESET_LEFT_HAND_MOUSE);
        // loadFromDisk makes the two deleted built-in presets again; activating the left-hand one
        // writes the key editor's binding, [298, 340], to the file.
        KeybindOverrides.loadFromDisk();
        KeybindOverrides.setActivePreset(KeybindOverrides.PRESET_LEFT_HAND);
        assertTrue(Files.readString(KeybindOverrides.getFile().toPath()).contains("\"" + BBSToolsKeys.KEYBIND_EDITOR_OPEN.id + "\": [298, 340]"));
        KeybindOverrides.setActivePreset(before);
    }

    private static List<String> labels(UIKeybindEditor editor)
    {
        // Reads each label's current text, depth-first through the list.
        return all(editor.list, UILabel.class).stream().map((l) -> l.label.get()).toList();
    }

    private static <T> List<T> all(UIElement element, Class<T> type)
    {
        // Collects depth-first: a match is added before its own children are searched, and every
        // UIElement child is searched whether or not it matched.
        List<T> found = new ArrayList<>();

        for (IUIElement child : element.getChildren())
        {
            if (type.isInstance(child))
            {
                found.add(type.cast(child));
            }

            if (child instanceof UIElement inner)
            {
                found.addAll(all(inner, type));
            }
        }

        return found;
    }

    @Test
    void perfHudShowsItsSixLinesWhenEnabled() throws Exception
    {
        // While the flag is off, the perf_hud element gives no lines.
        assertTrue(ClientStart.hud("bbstools", "perf_hud").isEmpty());
        BBSPerfHud.ENABLED = true;
        List<String> lines = ClientStart.hud("bbstools", "perf_hud");
        assertEquals(6, lines.size());
        assertTrue(lines.get(0).startsWith("FPS: "), lines.get(0));
    }

    @Test
    void timerGroundRouteLineNamesTheNextCue() throws Exception
    {
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "route_film");
        // A ground-routed cue at tick 20, in a new film with no START replay, gives the HUD's
        // warning line.
        TimerCue cue = panel.getData().timerCues.addCue();
        cue.label.set("Gate");
        cue.startTick.set(20);
        cue.groundRoute.set(true);

        inWorld();
        Main.input("tick 1");
        assertEquals(List.of("Route: Missing START replay"), ClientStart.hud("bbs", "timer_ground_route"));
        cue.groundRoute.set(false);
        Main.input("tick 1");
        assertTrue(ClientStart.hud("bbs", "timer_ground_route").isEmpty(), "no ground-routed cue, no line");
    }

    @Test
    void bbsdebugReportsTheStateAndOpensTheOverlays()
    {
        Bedienung.dashboard();
        BBSToolsTransparency.LAST_USER_VALUE = 0.5F;
        // The transparency subcommand reports 50% from LAST_USER_VALUE and, as undo-history shows
        // below, records a 100% → 50% toggle as the one undo entry.
        assertTrue(Main.input("/bbsdebug transparency").contains("[bbsdebug] panel background alpha 50%"));
        Main.input("/bbsdebug replay-dock");
        Main.input("/bbsdebug settings");
        // The two overlays are listed in the order they were opened.
        assertEquals(List.of("[bbsdebug] 2 overlay(s) open", "  UIBBSReplayDock", "  UIBBSToolsSettingsOverlay"), Main.input("/bbsdebug overlays"));

        List<String> history = Main.input("/bbsdebug undo-history");
        assertEquals("  Toggle transparency (100% → 50%)", history.get(1));
        // undo-history opens the undo overlay, which is why ui-info then counts 3 overlays.
        assertTrue(UIBBSToolsUndoOverlay.isOpened());
        assertEquals(List.of("[bbsdebug] menu: UIDashboard, overlays: 3", "[bbsdebug] transparency 50%, undo 1, redo 0"), Main.input("/bbsdebug ui-info"));

        inWorld();
        // With no screen open, the overlay commands refuse and ask for the dashboard.
        assertEquals(List.of("[bbsdebug] open the BBS dashboard first"), Main.input("/bbsdebug settings"));
    }
}
