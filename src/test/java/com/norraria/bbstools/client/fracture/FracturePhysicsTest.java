/*
 * Runs the client fracture simulation directly, without a film. It covers BlockShatterPropagator's
 * per-mode shatter waves, bone bodies in BonePhysicsSimulator tracked by FractureRegistry,
 * GravityGunHandler, and the wireframes for the edited destruction clip and for film hitboxes.
 * Simulation advances only when a test calls the matching onClientTick by hand. Drawing is checked
 * by running the level's COLLECT_SUBMITS listeners into a new SubmitNodeStorage. Shattered blocks
 * go back through BlockSnapshotRegistry.restoreAll, whose returned count is asserted. clear
 * empties the shatter, fracture and wireframe registries and resets the blocks between tests.
 */
package com.norraria.bbstools.client.fracture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.norraria.bbstools.fracture.PhysicsBlockDestructionActionClip;
import com.norraria.bbstools.hitbox.FilmHitboxBridge;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.entities.MCEntity;
import braridor.bbs_mod.ui.Bedienung;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * What the fracture code simulates itself (shatter wave, bone bodies), the gravity gun, and the
 * wireframes of the edited destruction clip and of the film's hitboxes.
 */
public class FracturePhysicsTest
{
    static Level level()
    {
        return Minecraft.getInstance().level;
    }

    @AfterEach
    void clear()
    {
        BlockShatterPropagator.clearAll();
        FractureRegistry.clearAll();
        BlockDestructionWireframe.clearAll();
        // This resets the MIN..MAX cube and the stone placed by the bone test, so each test starts
        // on air there.
        BlockPos.betweenClosed(MIN, MAX).forEach((p) -> level().setBlock(p.immutable(), Blocks.AIR.defaultBlockState(), 3));
        level().setBlock(new BlockPos(80, 64, 80), Blocks.AIR.defaultBlockState(), 3);
        Bedienung.dashboard();
        Main.input("/tp 0 64 0");
    }

    /**
     * MIN and MAX bound a 3 by 3 by 3 cube of 27 blocks, so 9 a tick empties it in three ticks.
     */
    static final BlockPos MIN = new BlockPos(70, 64, 70);
    static final BlockPos MAX = new BlockPos(72, 66, 72);

    /** A stone cube MIN..MAX shattered at 9 blocks a tick: the air in it after each tick. */
    static List<Set<BlockPos>> wave(String mode, BlockPos origin, float dirX, int ticks)
    {
        BlockPos.betweenClosed(MIN, MAX).forEach((p) -> level().setBlock(p.immutable(), Blocks.STONE.defaultBlockState(), 3));
        // Only origin, dirX and mode change between calls. The fourth argument is the 9-per-tick
        // rate named in the comment above.
        BlockShatterPropagator.triggerInRegion(origin, new Vector3f(), 10, 9, 1, true, MIN, MAX, 1F, 0F, dirX, 0F, 0F, 0.3F, 0F, 1, mode, "default", 1F, 200, false);
        List<Set<BlockPos>> gone = new ArrayList<>();

        for (int i = 0; i < ticks; i++)
        {
            BlockShatterPropagator.onClientTick();
            // Each set is a full scan of the cube, so the sets are cumulative: random's sizes 9,
            // 18, 27 count everything gone so far.
            Set<BlockPos> air = new HashSet<>();
            BlockPos.betweenClosed(MIN, MAX).forEach((p) -> { if (level().getBlockState(p).isAir()) air.add(p.immutable()); });
            gone.add(air);
        }

        // The wave is stopped before the restore so no further block is removed. restoreAll must
        // then return exactly the last tick's air count.
        BlockShatterPropagator.clearAll();
        assertEquals(gone.get(ticks - 1).size(), BlockSnapshotRegistry.restoreAll(), "every removed block was snapshotted");
        assertFalse(level().getBlockState(new BlockPos(71, 65, 71)).isAir(), "restored");

        return gone;
    }

    @Test
    void shatterWaveOrderPerModeAndRestore()
    {
        Bedienung.dashboard();
        // One tick at 9 a tick takes the whole top layer (y 66) for top_down and the whole bottom
        // layer (y 64) for bottom_up.
        assertTrue(wave("top_down", MIN, 0F, 1).get(0).stream().allMatch((p) -> p.getY() == 66));
        assertTrue(wave("bottom_up", MIN, 0F, 1).get(0).stream().allMatch((p) -> p.getY() == 64));
        assertEquals(27, wave("instant", MIN, 0F, 1).get(0).size());
        assertEquals(List.of(9, 18, 27), wave("random", MIN, 0F, 3).stream().map(Set::size).toList());

        Set<BlockPos> radial = wave("radial", MIN, 0F, 1).get(0);
        assertEquals(9, radial.size());
        // Positions in the cube within a coordinate-sum distance of 2 from MIN number 1 + 3 + 6 =
        // 10. The first tick takes 9 of them, MIN included.
        assertTrue(radial.contains(MIN) && radial.stream().allMatch((p) -> p.getX() + p.getY() + p.getZ() - 70 - 64 - 70 <= 2));

        /* Directional along +x from the middle: only the blocks ahead go, nearest first */
        List<Set<BlockPos>> directional = wave("directional", new BlockPos(71, 65, 71), 1F, 3);
        // The 18 blocks after three ticks are exactly the x 71 and x 72 slabs of 9 each. So the
        // wave stops short of the 27 the rate would allow.
        assertTrue(directional.get(0).contains(new BlockPos(71, 65, 71)));
        assertEquals(18, directional.get(2).size());
        assertTrue(directional.get(2).stream().allMatch((p) -> p.getX() >= 71));
    }

    @Test
    void anOrderedWaveOutlivesTheMinimumLifetimeToDrainItsRegion()
    {
        Bedienung.dashboard();
        BlockPos min = new BlockPos(70, 70, 70);
        BlockPos max = new BlockPos(74, 73, 74);
        // This region is 5 by 4 by 5, which is 100 blocks.
        BlockPos.betweenClosed(min, max).forEach((p) -> level().setBlock(p.immutable(), Blocks.STONE.defaultBlockState(), 3));

        /* 100 blocks at one a tick take 100 ticks, past the 80-tick minimum */
        BlockShatterPropagator.triggerInRegion(min, new Vector3f(), 10, 1, 1, true, min, max, 1F, 0F, 0F, 0F, 0F, 0.3F, 0F, 1, "top_down", "default", 1F, 200, false);

        for (int i = 0; i < 110; i++)
        {
            BlockShatterPropagator.onClientTick();
        }

        // All 100 being snapshotted shows the wave ran its full 100 ticks and was not ended at the
        // minimum.
        assertEquals(100, BlockSnapshotRegistry.restoreAll());
        BlockPos.betweenClosed(min, max).forEach((p) -> level().setBlock(p.immutable(), Blocks.AIR.defaultBlockState(), 3));
    }

    @Test
    void bonesFallBounceSettleFadeAndRewindRestores()
    {
        Bedienung.dashboard();
        IEntity actor = new MCEntity(Minecraft.getInstance().player);
        level().setBlock(new BlockPos(80, 64, 80), Blocks.STONE.defaultBlockState(), 3);

        BonePhysicsBody body = new BonePhysicsBody(actor, 0, "head", 10, 100);
        body.position.set(80.5F, 66F, 80.5F);
        BonePhysicsSimulator.add(body);
        FractureRegistry.register(actor, List.of(body), 10, 100);

        /* Gravity then damping: v = (0 - 0.04) * 0.99 */
        BonePhysicsSimulator.onClientTick();
        assertEquals(-0.0396F, body.linearVelocity.y, 1e-6);
        // Position moves by the already damped velocity, so y drops by 0.0396 rather than 0.04.
        assertEquals(66F - 0.0396F, body.position.y, 1e-5);

        /* Falls onto the stone, rests on its top (65 + half height) and bounces up */
        boolean bounced = false;

        // The loop is capped at 60 ticks so a body that never settles fails the assertion instead
        // of looping on. bounced keeps any tick with upward velocity.
        for (int i = 0; i < 60 && !body.settled; i++)
        {
            BonePhysicsSimulator.onClientTick();
            bounced |= body.linearVelocity.y > 0;
        }

        assertTrue(bounced && body.settled);
        // The rest height 65.3 is 0.3 above the stone's top at 65, which is the body's half
        // height.
        assertEquals(65.3F, body.position.y, 1e-4);

        /* Fades over its last 20 ticks, then dies */
        while (body.ticksAlive < 90)
        {
            BonePhysicsSimulator.onClientTick();
        }

        // At ticksAlive 90 the body is halfway through its 20-tick fade, so visualScale is 0.5.
        assertEquals(0.5F, body.visualScale, 1e-6);

        /* Playing back to before the spawn kills the bodies and puts the shattered blocks back */
        BlockSnapshotRegistry.snapshotAndRemove(new BlockPos(80, 64, 80));
        FractureRegistry.onPlaybackTick(actor, 40);
        // Playback tick 40 still keeps the body alive; tick 5 then counts as before the spawn.
        assertEquals(1, BonePhysicsSimulator.activeBodyCount());
        FractureRegistry.onPlaybackTick(actor, 5);
        assertTrue(body.dead);
        assertEquals(0, BonePhysicsSimulator.activeBodyCount());
        assertFalse(level().getBlockState(new BlockPos(80, 64, 80)).isAir());
    }

    /** An actor dropped without clearActor is let go with its bodies, even ones that never expire. */
    @Test
    void anActorDroppedWithoutClearActorIsCollectedWithItsBodies() throws InterruptedException
    {
        // The actor is built in another method so this frame holds only the weak reference.
        WeakReference<IEntity> actor = addEndlessBody();

        // Up to 50 collection requests with short pauses; the loop ends as soon as the reference
        // clears.
        for (int i = 0; i < 50 && actor.get() != null; i++)
        {
            System.gc();
            Thread.sleep(10);
        }

        assertEquals(null, actor.get(), "the actor is collected");
        // Once the actor is gone, both the simulator and the registry must have dropped its body
        // and fracture.
        assertEquals(0, BonePhysicsSimulator.activeBodyCount());
        assertEquals(0, FractureRegistry.activeFractureCount());
    }

    /** A new actor with one never-expiring body in the simulator and registry; only a weak reference to it is kept. */
    static WeakReference<IEntity> addEndlessBody()
    {
        IEntity actor = new MCEntity(Minecraft.getInstance().player);
        BonePhysicsBody body = new BonePhysicsBody(actor, 0, "head", 0, 0);

        BonePhysicsSimulator.add(body);
        FractureRegistry.register(actor, List.of(body), 0, 0);
        assertEquals(1, BonePhysicsSimulator.activeBodyCount());

        return new WeakReference<>(actor);
    }

    @Test
    void gravityGunGrabsHoldsAndThrowsAlongTheLook()
    {
        Bedienung.dashboard();
        Minecraft.getInstance().gui.setScreen(null);
        Main.input("/tp 90.5 64 90.5");

        BonePhysicsBody body = new BonePhysicsBody(new MCEntity(Minecraft.getInstance().player), 3, "arm", 0, 0);
        // The body sits 6 blocks ahead of the player on z (96.5 against 90.5). The hover distance
        // 5.7 is shorter than that because it is measured to the body's near face.
        body.position.set(90.5F, 65.6F, 96.5F);
        BonePhysicsSimulator.add(body);

        /* The HUD's prompt: the body on the crosshair, its near face 5.7 m from the eye */
        assertEquals("arm", GravityGunHandler.getHoverInfo().boneName);
        assertEquals(5.7F, GravityGunHandler.getHoverInfo().distance, 0.01);

        Main.input("key G");
        // Pressing G grabs the body and moves it to eye height, 64 + 1.62, and 4 m ahead on z,
        // 90.5 + 4 = 94.5.
        assertEquals(64F + 1.62F, body.position.y, 0.05);
        assertEquals(94.5F, body.position.z, 0.05, "held 4 m ahead of the eye");

        // One tick later the hold has ended and the body carries the throw along +z, the player's
        // look direction.
        Main.input("tick 0");
        assertFalse(GravityGunHandler.isHolding());
        /* Thrown at 2.5 blocks a tick, then damped by the tick's physics step */
        assertEquals(2.5F * 0.99F, body.linearVelocity.z, 1e-5);
    }

    @Test
    void wireframeDrawsTheEditedClip()
    {
        Bedienung.dashboard();
        PhysicsBlockDestructionActionClip clip = new PhysicsBlockDestructionActionClip();
        clip.directionX.set(1F);
        clip.upwardForce.set(2F);
        // Visibility is set per clip, so the same clip object is passed to show and to hide it.
        BlockDestructionWireframe.setVisible(clip, true);

        /* Two vertices a line: 12 box edges, a 3-line cross, an arrow with 2 barbs, 1 force line */
        assertEquals(Map.of(BlockDestructionWireframe.REGION, 24L, BlockDestructionWireframe.IMPACT, 6L, BlockDestructionWireframe.DIRECTION, 6L, BlockDestructionWireframe.UPWARD, 2L),
            colors(frame()).stream().collect(Collectors.groupingBy((c) -> c, Collectors.counting())));

        BlockDestructionWireframe.setVisible(clip, false);
        // Hiding the clip must leave no custom geometry at all.
        assertTrue(colors(frame()).isEmpty());
    }

    @Test
    void hitboxWireframeOutlinesTheFilmsLastBoxesWhileShown()
    {
        Main.boot();
        Main.input("/hitbox show");
        FilmHitboxBridge.activeBoxes.add(new double[] {0.5, 64, 0.5, 0.5, 1, 0.5, 0});
        // A tick passes between adding the box and drawing the frame. The expected outline is 1
        // wide on x and z and 2 high from y 64.
        Main.input("tick 0");

        List<SubmitNodeStorage.ShapeOutline> outlines = frame().shapeOutlines();
        assertEquals(1, outlines.size());
        AABB box = outlines.get(0).shape().bounds();
        assertEquals(List.of(0D, 64D, 0D, 1D, 66D, 1D), List.of(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));

        Main.input("/hitbox hide");
        // After "/hitbox hide" the next frame must hold no outline.
        assertTrue(frame().shapeOutlines().isEmpty());
    }

    /** What the level's draw listeners submit for one frame. */
    public static SubmitNodeStorage frame()
    {
        // Each call builds a new storage and render state, so frames never accumulate. The context
        // hands listeners a new PoseStack too.
        SubmitNodeStorage storage = new SubmitNodeStorage();
        LevelRenderState state = new LevelRenderState();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext()
        {
            public PoseStack poseStack() { return new PoseStack(); }
            public SubmitNodeCollector submitNodeCollector() { return storage; }
            public LevelRenderState levelState() { return state; }
        });

        return storage;
    }

    /** The colours of the custom-geometry vertices. */
    static List<Integer> colors(SubmitNodeStorage storage)
    {
        List<Integer> colors = new ArrayList<>();
        // A reflective Proxy implements VertexConsumer. It records the argument of every
        // one-argument setColor call and returns itself, so chained vertex calls keep working.
        VertexConsumer consumer = (VertexConsumer) Proxy.newProxyInstance(VertexConsumer.class.getClassLoader(), new Class<?>[] {VertexConsumer.class},
            (proxy, method, args) ->
            {
                if (method.getName().equals("setColor") && args.length == 1)
                {
                    colors.add((Integer) args[0]);
                }

                return proxy;
            });

        // Each custom geometry submit is replayed against the proxy with its own pose, giving one
        // recorded colour per coloured vertex.
        storage.customGeometry().forEach((g) -> g.renderer().render(g.pose(), consumer));

        return colors;
    }
}
