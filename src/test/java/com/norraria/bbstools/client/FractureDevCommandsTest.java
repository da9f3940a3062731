/*
 * Checks the fracture developer commands: that each reply reports the state the command set up or
 * changed, and that the film open in the editor is updated with the other controllers. The
 * commands are registered once for the class, then the trees are rebuilt so chat input reaches
 * them. Tests drive everything through Main.input and read the joined reply with say(). Teardown
 * resets the verbose flag, physics bodies, recording and the stone block.
 */
package com.norraria.bbstools.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norraria.bbstools.client.fracture.BlockSnapshotRegistry;
import com.norraria.bbstools.client.fracture.BonePhysicsBody;
import com.norraria.bbstools.client.fracture.BonePhysicsSimulator;
import com.norraria.bbstools.client.fracture.FractureTestCommand;
import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.entities.MCEntity;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The fracture dev commands, registered as the client start registers them under
 * -Dfabric.development=true.
 */
class FractureDevCommandsTest
{
    /**
     * The block snapshotted and restored in the tests; teardown sets it back to air.
     */
    static final BlockPos STONE = new BlockPos(120, 64, 120);

    @BeforeAll
    static void register() throws Exception
    {
        ClientStart.start();
        // FractureTestCommand is not part of ClientStart's registrations, so it is added here and
        // the trees are rebuilt to include it.
        FractureTestCommand.register();
        ClientStart.rebuildCommands();
    }

    @AfterEach
    void restore()
    {
        BBSPerfConfig.VERBOSE_DESTRUCTION_CHAT = false;
        BonePhysicsSimulator.clearAll();
        BBSModClient.getFilms().stopRecording();
        Main.input("/setblock 120 64 120 minecraft:air");
    }

    private static String say(String line)
    {
        // All reply lines joined with newlines, so one contains() check can span several lines.
        return String.join("\n", Main.input(line));
    }

    private static boolean stone()
    {
        // True when anything other than air is at STONE.
        return !Minecraft.getInstance().level.getBlockState(STONE).isAir();
    }

    @Test
    void fractureCommandsReportRestoreClearAndAddACameraReplay()
    {
        String test = say("/bbstools fracture-test");
        assertTrue(test.contains("Simple stone-box spawned at (0, 67, 0)") && test.contains("Convex hull spawned at (0, 66, 0)"), test);
        assertTrue(say("/bbstools fracture-help").contains("=== BBSTools Fracture Help ==="));
        say("/bbstools verbose-chat on");
        assertTrue(BBSPerfConfig.VERBOSE_DESTRUCTION_CHAT);
        say("/bbstools verbose-chat off");
        assertFalse(BBSPerfConfig.VERBOSE_DESTRUCTION_CHAT);

        /* A bone body and a shattered block: counted, the block back alone, then everything */
        BonePhysicsSimulator.add(new BonePhysicsBody(new MCEntity(Minecraft.getInstance().player), 0, "head", 0, 0));
        Main.input("/setblock 120 64 120 minecraft:stone");
        BlockSnapshotRegistry.snapshotAndRemove(STONE);
        String debug = say("/bbstools fracture-debug");
        assertTrue(debug.contains("Phase-B bone bodies: 1") && debug.contains("Snapshotted blocks: 1"), debug);
        assertTrue(say("/bbstools fracture-restore-blocks").contains("1 blocks restored"));
        assertTrue(stone());
        assertEquals(1, BonePhysicsSimulator.activeBodyCount());
        BlockSnapshotRegistry.snapshotAndRemove(STONE);
        assertTrue(say("/bbstools fracture-clear").contains("All fracture state cleared"));
        assertTrue(stone());
        assertEquals(0, BonePhysicsSimulator.activeBodyCount());

        /* No film playing (none open in the editor either), then one: a camera replay at the player's eye */
        BBSModClient.getFilms().setEditor(null);
        assertTrue(say("/bbstools add-camera-replay").contains("No active film — open a film first."));
        Film film = new Film();
        // The film starts with one actor replay, so the new camera replay is the second (index 1)
        // and named camera_2.
        film.replays.addReplay().actor.set(true);
        BBSModClient.getFilms().startRecording(film, 0, 0);
        assertTrue(say("/bbstools add-camera-replay").contains("Camera-replay 'camera_2' created"));
        // The camera replay's Y keyframe at tick 0 is the player's eye height.
        assertEquals(Minecraft.getInstance().player.getEyeY(), film.replays.getList().get(1).keyframes.y.interpolate(0).doubleValue(), 1e-6);
        String cams = say("/bbstools editorcam");
        assertTrue(cams.contains("active = no (player view)") && cams.contains("[0] [actor]") && cams.contains("[1] [camera] camera_2"), cams);
    }

    @Test
    void theFilmOpenInTheEditorIsAmongTheControllersMovedOnOncePerTick() throws Exception
    {
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "fracture_editor_film");
        Film film = panel.getData();
        panel.replayEditor.replaysList.replays.addReplay();
        Replay replay = film.replays.getList().get(0);

        // X keyframes from 0 at tick 0 to 20 at tick 20 make the actor move 1 block per tick.
        replay.keyframes.x.insert(0F, 0D);
        replay.keyframes.x.insert(20F, 20D);
        panel.getController().createEntities();
        panel.togglePlayback();
        Main.input("tick 3");
        panel.togglePlayback();

        List<BaseFilmController> editors = BBSModClient.getFilms().getControllers().stream().filter((c) -> c.film == film).toList();
        assertEquals(1, editors.size());
        // Exactly one controller plays this film, and its tick matches the editor cursor.
        assertEquals(panel.getCursor(), editors.get(0).getTick());
        IEntity actor = editors.get(0).getEntities().get(0);
        // The step since the previous position is 1 block, one tick's worth of the keyframed
        // motion.
        assertEquals(1D, actor.getX() - actor.getPrevX(), 1e-6);

        assertTrue(say("/bbstools add-camera-replay").contains("Camera-replay 'camera_2' created"));
        assertEquals(2, film.replays.getList().size());
        assertTrue(say("/bbstools editorcam").contains("[1] [camera] camera_2"));
    }
}
