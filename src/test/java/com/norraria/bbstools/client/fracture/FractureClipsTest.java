/*
 * Plays the fracture client clips and the world snapshot clip through a real film in the editor
 * and inspects the client level afterwards. Each test gets a panel with one replay and its actor,
 * adds clips to the replay's actions, and advances playback with Main.input tick commands. The
 * tests share static state (FractureRegistry, BonePhysicsSimulator, BlockDestructionWireframe, the
 * dashboard overlay) and fixed world coordinates. So stop halts playback, empties those
 * registries, sets the used blocks back to air and moves the player home after every test. The
 * snapshot tests delete the clip's file before playing, so the isFile check only passes for a file
 * written in that run.
 */
package com.norraria.bbstools.client.fracture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import com.norraria.bbstools.clips.WorldSnapshotClip;

import braridor.bbs_mod.data.DataStorageUtils;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIStringOverlayPanel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueOutput;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The block-destruction, ragdoll-proxy, model-fracture and world snapshot clips as a film in the editor plays them, and the
 * block-destruction clip's panel.
 */
class FractureClipsTest
{
    /**
     * The film panel of the current test; newFilm replaces it before each one.
     */
    UIFilmPanel panel;

    /** A new film with one replay, and its actor. */
    @BeforeEach
    void newFilm() throws Exception
    {
        this.panel = Bedienung.neuerFilm(Bedienung.dashboard(), "fracture_film");
        this.panel.replayEditor.replaysList.replays.addReplay();
        // Entities are created after addReplay so the new replay has an actor before any clip is
        // added.
        this.panel.getController().createEntities();
    }

    @AfterEach
    void stop()
    {
        // Playback is only toggled when it is running; toggling an idle panel would start it
        // instead.
        if (this.panel.isRunning())
        {
            this.panel.togglePlayback();
        }

        Bedienung.dashboard().overlay.removeAll();
        FractureRegistry.clearAll();
        BonePhysicsSimulator.clearAll();
        BlockDestructionWireframe.clearAll();
        // These positions are the ones the first two tests place blocks at. The snapshot tests
        // clear their own blocks.
        Main.input("/setblock 60 65 62 minecraft:air");
        Main.input("/setblock 60 64 60 minecraft:air");
        Main.input("/setblock 61 64 60 minecraft:air");
        Main.input("/tp 0 64 0");
    }

    @Test
    void clipsRunOnTheirFirstTickAsTheFilmPlays()
    {
        Replay replay = this.panel.replayEditor.getReplay();
        // Keyframes at tick 0 put the actor at 50.5, 64, 50.5; the proxy check later reads this x
        // back.
        replay.keyframes.x.insert(0, 50.5D);
        replay.keyframes.y.insert(0, 64D);
        replay.keyframes.z.insert(0, 50.5D);
        ModelForm form = new ModelForm();
        form.model.set("fracture");
        replay.form.set(form);
        // Entities are rebuilt so the actor picks up the new ModelForm with the "fracture" model.
        this.panel.getController().createEntities();

        /* Two stone blocks the destruction clip shatters all at once */
        Main.input("/setblock 60 64 60 minecraft:stone");
        Main.input("/setblock 61 64 60 minecraft:stone");
        PhysicsBlockDestructionClientClip destruction = new PhysicsBlockDestructionClientClip();
        // All three clips share tick 3, so one playback tick must fire them together.
        destruction.tick.set(3);
        // The region 60..61 on x, 64 on y and 60 on z covers exactly the two stones placed above,
        // and the impact point is the first of them.
        destruction.destructionMode.set("instant");
        destruction.minX.set(60);
        destruction.minY.set(64);
        destruction.minZ.set(60);
        destruction.maxX.set(61);
        destruction.maxY.set(64);
        destruction.maxZ.set(60);
        destruction.impactX.set(60);
        destruction.impactY.set(64);
        destruction.impactZ.set(60);
        // The body count is taken before firing, so the later check is relative to this baseline
        // rather than an absolute number.
        int bodies = FracturePhysicsBridge.snapshotBodyCount(Minecraft.getInstance().level);
        ModelRagdollProxyClientClip ragdoll = new ModelRagdollProxyClientClip();
        ragdoll.tick.set(3);
        replay.actions.addClip(destruction);
        replay.actions.addClip(ragdoll);
        ModelFractureClientClip fracture = new ModelFractureClientClip();
        fracture.tick.set(3);
        replay.actions.addClip(fracture);

        this.panel.setCursor(0);
        this.panel.togglePlayback();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The destruction clip is only observed through its "[block-destruction]" line on
        // System.err, so the stream is captured. The finally block restores it even if an
        // assertion fails.
        System.setErr(new PrintStream(log, true));

        try
        {
            Main.input("tick 1");
            // Cursor 2 is one tick short of the clips' tick 3, so there must be no log line and no
            // proxy yet.
            assertEquals(2, this.panel.getCursor());
            assertFalse(log.toString().contains("[block-destruction]"), "not before its tick");
            assertTrue(proxies().isEmpty());

            Main.input("tick 0");
            assertEquals(3, this.panel.getCursor());
        }
        finally
        {
            System.setErr(err);
        }

        /* The destruction clip fired: its blocks are air, each gave 4 debris bodies to the physics mod; restored on demand */
        assertTrue(log.toString().contains("[block-destruction] FIRE: tick=3"));
        assertTrue(Minecraft.getInstance().level.getBlockState(new BlockPos(60, 64, 60)).isAir() && Minecraft.getInstance().level.getBlockState(new BlockPos(61, 64, 60)).isAir());
        // Two blocks at 4 debris bodies each give 8 bodies over the baseline.
        assertEquals(bodies + 8, FracturePhysicsBridge.snapshotBodyCount(Minecraft.getInstance().level));
        // restoreAll returns how many snapshotted blocks it put back; 2 means exactly the two
        // shattered stones.
        assertEquals(2, BlockSnapshotRegistry.restoreAll());
        assertFalse(Minecraft.getInstance().level.getBlockState(new BlockPos(61, 64, 60)).isAir());
        /* The fracture clip broke the actor's model (models/fracture) into bone bodies */
        assertEquals(List.of("body", "head"), ModelFractureTest.bones());

        /* An invisible, silent villager at the actor, killed a tick later */
        List<Villager> proxies = proxies();
        assertEquals(1, proxies.size());
        Villager proxy = proxies.get(0);
        assertEquals(50.5D, proxy.getX(), 1e-6);
        assertTrue(proxy.isInvisible() && proxy.isSilent());
        Main.input("tick 0");
        assertTrue(proxy.isDeadOrDying());

        // After more ticks, any invisible villager must still be the same proxy, so the clip did
        // not spawn again after tick 3.
        Main.input("tick 5");
        assertTrue(proxies().stream().allMatch((v) -> v == proxy), "fired once, not on every tick");
    }

    static List<Villager> proxies()
    {
        // Every invisible villager that is not removed counts, so the tests rely on no other such
        // villager being in the level.
        List<Villager> list = new ArrayList<>();

        for (Entity entity : Minecraft.getInstance().level.getAllEntities())
        {
            if (entity instanceof Villager villager && villager.isInvisible() && !villager.isRemoved())
            {
                list.add(villager);
            }
        }

        return list;
    }

    @Test
    void panelTakesCornersFromLookPicksTheImpactReplayAndShowsTheWireframe()
    {
        Replay replay = this.panel.replayEditor.getReplay();
        // This label is the only entry the impact replay picker is expected to offer.
        replay.label.set("meteor");
        PhysicsBlockDestructionClientClip clip = new PhysicsBlockDestructionClientClip();
        UIPhysicsBlockDestructionClip ui = new UIPhysicsBlockDestructionClip(clip, this.panel.cameraEditor);
        this.panel.add(ui);

        try
        {
            /* Eye at y 65.62 looking along +z: the stone two blocks ahead */
            Main.input("/setblock 60 65 62 minecraft:stone");
            Main.input("/tp 60.5 64 59.5");
            // The looked-at block becomes the clip's minimum corner, and the panel's minZ field
            // must show the same value as a double.
            ui.setMinFromLook.clickItself();
            assertEquals(List.of(60, 65, 62), List.of(clip.minX.get(), clip.minY.get(), clip.minZ.get()));
            assertEquals(62D, ui.minZ.getValue());

            ui.pickImpactReplay.clickItself();
            // The picker opens as the first overlay on the dashboard.
            UIStringOverlayPanel picker = (UIStringOverlayPanel) Bedienung.dashboard().overlay.getChildren(UIOverlay.class).get(0).getPanel();
            assertEquals(List.of("meteor"), picker.list.list.getList());
            picker.list.list.setIndex(0);
            // Selecting index 0 and calling the list callback directly does what a click on the
            // entry does: it writes the label into impactReplayName.
            picker.list.list.callback.accept(picker.list.list.getCurrent());
            assertEquals("meteor", clip.impactReplayName.get());

            ui.showWireframe.clickItself();
            assertTrue(clip.showWireframe.get());
        }
        finally
        {
            // The panel is detached in finally so a failed assertion does not leave it on the film
            // panel.
            ui.removeFromParent();
        }
    }

    /** Capture saves the region to the file as the film plays it; a later clip restores the changed blocks from it. */
    @Test
    void snapshotClipCapturesTheRegionAndRestoresTheChangedBlocks()
    {
        Level level = Minecraft.getInstance().level;
        Replay replay = this.panel.replayEditor.getReplay();
        BlockPos stein = new BlockPos(70, 64, 70);
        BlockPos kiste = new BlockPos(71, 64, 70);
        BlockPos bleibt = new BlockPos(72, 64, 70);
        WorldSnapshotClip capture = new WorldSnapshotClip();
        WorldSnapshotClip restore = new WorldSnapshotClip();

        for (BlockPos pos : List.of(stein, kiste, bleibt))
        {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }

        // Both kiste and bleibt get a block entity, but only kiste's is later removed. The
        // identity of bleibt's instance then shows whether the restore rewrote it.
        level.setBlockEntity(new BlockEntity(kiste, Blocks.STONE.defaultBlockState()));
        level.setBlockEntity(new BlockEntity(bleibt, Blocks.STONE.defaultBlockState()));
        BlockEntity unveraendert = level.getBlockEntity(bleibt);

        for (WorldSnapshotClip clip : List.of(capture, restore))
        {
            // Min x 72 and max x 70 are given reversed, so the one-row region must still cover all
            // three blocks from x 70 to 72.
            clip.minX.set(72);
            clip.minY.set(64);
            clip.minZ.set(70);
            clip.maxX.set(70);
            clip.maxY.set(64);
            clip.maxZ.set(70);
            clip.snapshotFile.set("fracture_test");
            replay.actions.addClip(clip);
        }

        // Capture fires at tick 2 and restore at tick 6. With capture false, the second clip
        // applies the file instead of writing it, and diffOnly limits that to blocks that differ
        // from it.
        capture.tick.set(2);
        restore.tick.set(6);
        restore.capture.set(false);
        restore.diffOnly.set(true);
        // Deleting the file first makes the isFile check prove that this run wrote it.
        capture.getFile().delete();

        this.panel.setCursor(0);
        this.panel.togglePlayback();
        // Playback reaches the capture's tick 2, so the file exists before any block is changed.
        Main.input("tick 1");
        assertTrue(capture.getFile().isFile());

        // Turning stein and kiste to air (kiste's block entity goes with it) makes the difference;
        // bleibt stays untouched.
        level.setBlock(stein, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(kiste, Blocks.AIR.defaultBlockState(), 3);
        assertEquals(null, level.getBlockEntity(kiste));

        // Playback reaches tick 6, where the restore clip fires.
        Main.input("tick 3");
        assertTrue(level.getBlockState(stein).is(Blocks.STONE) && level.getBlockState(kiste).is(Blocks.STONE));
        assertTrue(level.getBlockEntity(kiste) != null, "with its block entity");
        assertTrue(level.getBlockEntity(bleibt) == unveraendert, "diff only: an unchanged block stays as it is");

        // stop does not clear these positions, so the test resets them itself.
        for (BlockPos pos : List.of(stein, kiste, bleibt))
        {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** A block entity whose data holds a short and an int array, as a furnace's and a player head's do, is written too. */
    @Test
    void snapshotClipWritesShortAndIntArrayBlockEntityData() throws Exception
    {
        Level level = Minecraft.getInstance().level;
        Replay replay = this.panel.replayEditor.getReplay();
        BlockPos ofen = new BlockPos(70, 64, 70);
        WorldSnapshotClip capture = new WorldSnapshotClip();

        level.setBlock(ofen, Blocks.STONE.defaultBlockState(), 3);
        // The anonymous block entity saves a compound under "data" holding a short and an int
        // array. Those are the tag types the snapshot writer must carry over.
        level.setBlockEntity(new BlockEntity(ofen, Blocks.STONE.defaultBlockState())
        {
            @Override
            protected void saveAdditional(ValueOutput output)
            {
                CompoundTag data = new CompoundTag();

                data.put("cooking_time_spent", ShortTag.valueOf((short) 5));
                data.put("id", new IntArrayTag(new int[] {1, 2, 3, 4}));
                output.store("data", CompoundTag.CODEC, data);
            }
        });

        // Both corners are the same block, so the region holds one entry.
        capture.minX.set(70);
        capture.minY.set(64);
        capture.minZ.set(70);
        capture.maxX.set(70);
        capture.maxY.set(64);
        capture.maxZ.set(70);
        capture.snapshotFile.set("fracture_test");
        capture.tick.set(2);
        replay.actions.addClip(capture);
        capture.getFile().delete();

        this.panel.setCursor(0);
        this.panel.togglePlayback();
        Main.input("tick 1");
        assertTrue(capture.getFile().isFile());

        // The file is read back with DataStorageUtils, and the "data" compound is taken from the
        // block entity of the first and only entry in "blocks".
        MapType data = ((MapType) DataStorageUtils.readFromBytes(Files.readAllBytes(capture.getFile().toPath()))).getList("blocks").getMap(0).getMap("block_entity").getMap("data");
        ListType id = data.getList("id");

        assertEquals(5, data.getInt("cooking_time_spent"));
        // The int array comes back as a list, so it is rebuilt element by element before
        // comparing.
        assertArrayEquals(new int[] {1, 2, 3, 4}, IntStream.range(0, id.size()).map(id::getInt).toArray());
        level.setBlock(ofen, Blocks.AIR.defaultBlockState(), 3);
    }
}
