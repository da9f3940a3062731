/*
 * Tests how a model's bones turn into physics bodies, either spawned directly or triggered by a
 * collision or velocity-drop watcher. Every test uses one actor built from a replay that wears the
 * fracture model. The watchers, registry, simulator and group config keep static state, so the
 * after-each cleanup empties all of them; the collision test also calls it halfway through to
 * start its second scenario from nothing. bones() reads the simulator's bodies to see which bones
 * broke.
 */
package com.norraria.bbstools.client.fracture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norraria.bbstools.fracture.ModelFractureActionClip;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.ui.Bedienung;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What the model fracture clip runs itself once it fires: the model's bones (models/fracture: a
 * body and a head 1.5 above it) become bodies, at once or when a trigger watcher sees its moment.
 */
class ModelFractureTest
{
    /**
     * Group file that the velocity-drop scenario writes to define the "top" group; cleanup deletes
     * it and invalidates the cached config so later tests see no groups.
     */
    static final Path GROUPS = FabricLoader.getInstance().getConfigDir().resolve("bbs/assets/models/fracture/fracture_groups.json");
    /**
     * Block at head height on the collision path; it is set to stone in the collision scenario and
     * back to air in cleanup.
     */
    static final BlockPos WALL = new BlockPos(113, 65, 110);

    Replay replay = new Replay("0");
    IEntity actor;

    /** An actor wearing the model, at y 64 and z 110.5 */
    @BeforeEach
    void actor()
    {
        Bedienung.dashboard();
        ModelForm form = new ModelForm();
        form.model.set("fracture");
        this.replay.form.set(form);
        this.replay.keyframes.y.insert(0, 64D);
        this.replay.keyframes.z.insert(0, 110.5D);
        this.actor = BaseFilmController.createEntity(this.replay);
    }

    /**
     * Also called directly from the collision test, so it must leave the static state as a fresh
     * test would find it.
     */
    @AfterEach
    void clear() throws Exception
    {
        CollisionWatcher.clearAll();
        VelocityDropWatcher.clearAll();
        FractureRegistry.clearAll();
        BonePhysicsSimulator.clearAll();
        FractureGroupConfig.invalidate();
        Files.deleteIfExists(GROUPS);
        Minecraft.getInstance().level.setBlock(WALL, Blocks.AIR.defaultBlockState(), 3);
    }

    static List<String> bones()
    {
        // Flattens every simulated body into its bone name and sorts the names, so assertions do
        // not depend on map order.
        return BonePhysicsSimulator.snapshotBodies().values().stream().flatMap(List::stream).map((b) -> b.boneName).sorted().toList();
    }

    @Test
    void bonesBecomeBodiesAtTheirPivotsOnce()
    {
        ModelFractureActionClip tuning = new ModelFractureActionClip();
        tuning.impulseY.set(1F);

        // The actor's velocity (0.2, 0, 0) is passed in, and the clip adds its upward impulse of
        // 1.
        FractureSpawner.Result result = FractureSpawner.fracture(this.actor, 110, 64, 110, new Vector3f(0.2F, 0, 0), 0F, null, 7, 100, tuning);

        assertEquals(List.of("body", "head"), bones());
        BonePhysicsBody head = result.spawnedBodies.get(1);
        // The head's pivot is 1.5 above the body, so from y 64 it spawns at 65.5.
        assertEquals(new Vector3f(110, 65.5F, 110), head.position);
        assertEquals(new Vector3f(0.2F, 1F, 0), head.linearVelocity, "the actor's velocity and the clip's impulse");

        // A second call for the same actor spawns nothing, because both bones already broke off.
        assertTrue(FractureSpawner.fracture(this.actor, 110, 64, 110, null, 0F, null, 8, 100, tuning).isEmpty(), "a bone breaks off once");
    }

    @Test
    void collisionBreaksTheBoneThatHitsABlockAndAVelocityDropBreaksTheGroup() throws Exception
    {
        /* Walking +x at half a block a tick into a block at head height */
        this.replay.keyframes.x.insert(0, 110.5D);
        // Going from x 110.5 at tick 0 to 115.5 at tick 10 is 0.5 blocks a tick, so x is 112.5 at
        // tick 4 and reaches 113 at tick 5.
        this.replay.keyframes.x.insert(10, 115.5D);
        Minecraft.getInstance().level.setBlock(WALL, Blocks.STONE.defaultBlockState(), 3);
        ModelFractureActionClip clip = new ModelFractureActionClip();
        clip.duration.set(20);
        clip.lifetime.set(1);
        CollisionWatcher.startWatching(clip, this.actor, this.replay, 0);

        for (int tick = 0; tick <= 4; tick++)
        {
            CollisionWatcher.onClientTick(tick);
        }

        assertTrue(bones().isEmpty());
        CollisionWatcher.onClientTick(5);
        // The head at y 65.5 lies in the stone at y 65, while the body at y 64 stays below it.
        assertEquals(List.of("head"), bones(), "the head reaches x 113 at tick 5, the body passes under");
        // Broken at tick 5 with a one-second lifetime of 20 ticks, the fracture is still active at
        // tick 22.
        FractureRegistry.onPlaybackTick(this.actor, 22);
        assertEquals(1, FractureRegistry.activeFractureCount(), "one second from the tick it broke on");
        // Cleanup resets the wall, watchers and bodies, but the actor and the clip are kept for
        // the second scenario.
        clear();

        /* Running 2 blocks a tick, then stopping at tick 5: the "top" group breaks then */
        Files.createDirectories(GROUPS.getParent());
        Files.writeString(GROUPS, "{\"groups\": {\"top\": [\"head\"]}}");
        Replay run = new Replay("0");
        run.keyframes.x.insert(0, 110.5D);
        // 8 blocks in 4 ticks is 2 blocks a tick; the extra keyframe at tick 5 holds x, so the
        // speed drops to 0 there.
        run.keyframes.x.insert(4, 118.5D);
        run.keyframes.x.insert(5, 118.5D);
        // Only bones listed in the "top" group, here just the head, break when the drop fires.
        clip.groupName.set("top");
        VelocityDropWatcher.startWatching(clip, this.actor, run, 1);

        for (int tick = 1; tick <= 4; tick++)
        {
            VelocityDropWatcher.onClientTick(tick);
        }

        assertTrue(bones().isEmpty());
        VelocityDropWatcher.onClientTick(5);
        assertEquals(List.of("head"), bones());
        // Broken at tick 5, the fracture is still inside its one second at tick 23.
        FractureRegistry.onPlaybackTick(this.actor, 23);
        assertEquals(1, FractureRegistry.activeFractureCount());
        assertEquals(0, VelocityDropWatcher.activeWatcherCount(), "fires once");
    }
}
