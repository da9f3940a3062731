/*
 * Checks that animated blocks reach the level's draw pass as custom geometry, once through a
 * block-animation clip in a film replay and once through the blockspawn command. Each test sets up
 * stone blocks or a clip, builds one frame with frame(), and checks the submitted geometry's poses
 * or recorded vertex heights. frame() fires the level's collect-submits listeners with the camera
 * at block (100, 200, 100). So a block at that position reports only its animated offset as its
 * pose translation. Teardown turns the shared block row back to air and clears both animation
 * sources.
 */
package com.norraria.bbstools.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.norraria.bbstools.client.blockanim.BlockAnimation;
import com.norraria.bbstools.client.clip.BlockAnimationClientClip;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Blocks drawn moving: the block-animation clip of a film in the editor, and the drop-in of
 * {@code /bbstools blockspawn}.
 */
class BlockDrawTest
{
    /**
     * X coordinates of the stone row at y=200, z=100. With the player at 100.5 their distances
     * from the centre are 0.5, 1.5, 2.5, 4.5 and 6.5, which gives the expected staggers in the
     * blockspawn test; teardown reuses the row.
     */
    private static final int[] X = {100, 101, 102, 104, 106};

    @BeforeEach
    void start() throws Exception
    {
        ClientStart.start();
    }

    @AfterEach
    void clear()
    {
        // Air goes back over every block either test may have placed, so a later test does not
        // find leftover stone.
        for (int x : X)
        {
            Main.input("/setblock " + x + " 200 100 minecraft:air");
        }

        Main.input("/bbstools blockspawn clear");
        Main.input("/tp 0 64 0");
        BlockAnimation.clear();
    }

    @Test
    void filmClipMovesItsBlocksByTheOffsetOverItsSeconds() throws Exception
    {
        // The clip needs a film with one replay whose entities exist before it can play in the
        // editor.
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "blockanim_film");
        panel.replayEditor.replaysList.replays.addReplay();
        panel.getController().createEntities();

        Replay replay = panel.replayEditor.getReplay();
        BlockAnimationClientClip clip = new BlockAnimationClientClip();
        // The bounds enclose exactly one block, so exactly one piece of geometry is expected.
        clip.minX.set(100);
        clip.maxX.set(100);
        clip.minY.set(200);
        clip.maxY.set(200);
        clip.minZ.set(100);
        clip.maxZ.set(100);
        // It rises 4 blocks over 1 second, starting at tick 5.
        clip.offsetY.set(4F);
        clip.animDuration.set(1F);
        clip.tick.set(5);
        replay.actions.addClip(clip);
        Main.input("/setblock 100 200 100 minecraft:stone");

        try
        {
            // Cursor 0 comes before the clip's tick 5, so nothing may be drawn.
            panel.setCursor(0);
            assertTrue(frame().customGeometry().isEmpty(), "not before its tick");

            /* Half of its second after the clip's tick: half of the offset */
            panel.setCursor(15);
            List<SubmitNodeStorage.CustomGeometry> drawn = frame().customGeometry();
            assertEquals(1, drawn.size());
            // Tick 15 is 10 ticks past the start, half of the 1-second duration, so half of the
            // 4-block offset: 2 on Y.
            assertEquals(new Vector3f(0, 2, 0), drawn.get(0).pose().pose().getTranslation(new Vector3f()));
        }
        finally
        {
            // The clip is removed even if an assertion fails, so the film left open does not draw
            // it for other tests.
            replay.actions.remove(clip);
        }
    }

    @Test
    void blockspawnDropsTheBlocksAroundThePlayerStaggeredByDistance() throws Exception
    {
        for (int x : X)
        {
            Main.input("/setblock " + x + " 200 100 minecraft:stone");
        }

        // This centres the player on block 100 so distances are measured from its middle.
        Main.input("/tp 100.5 200 100.5");
        assertTrue(String.join("\n", Main.input("/bbstools blockspawn 6 600")).contains("dropping 5 blocks around you (r=6, duration=600t)"));
        // Real time passes so the drop effect has advanced before the frame is sampled.
        Thread.sleep(300);

        /*
         * The height left to fall gives each block's time in the air: they start 0.75 tick per block
         * of distance (0.5, 1.5, 2.5, 4.5, 6.5 from the cube's centre) apart, floored
         */
        Map<Integer, Double> fallen = new TreeMap<>();
        VertexConsumer consumer = (VertexConsumer) Proxy.newProxyInstance(VertexConsumer.class.getClassLoader(), new Class<?>[] {VertexConsumer.class},
            (proxy, method, args) ->
            {
                if (method.getName().equals("putBlockBakedQuad"))
                {
                    fallen.put(100 + Math.round((Float) args[0]), (double) (Float) args[1]);
                }

                return proxy;
            });

        frame().customGeometry().forEach((g) -> g.renderer().render(g.pose(), consumer));

        // The recorded height is read as 10 blocks times the cube of the remaining fraction of 600
        // ticks, so 600*(1-cbrt(h/10)) gives the ticks a block has fallen. Block 100's value is
        // the reference.
        double first = 600 * (1 - Math.cbrt(fallen.get(100) / 10));
        int[] delays = new int[X.length];

        for (int i = 0; i < X.length; i++)
        {
            // The delay is how much later a block started. For example, 0.75 × 4.5 = 3.375 floors
            // to 3 and 0.75 × 6.5 = 4.875 floors to 4, matching the expected list.
            delays[i] = (int) Math.round(first - 600 * (1 - Math.cbrt(fallen.get(X[i]) / 10)));
        }

        assertEquals(List.of(0, 1, 1, 3, 4), Arrays.stream(delays).boxed().toList());

        Main.input("/bbstools blockspawn clear");
        // After clear, no block is left to draw.
        assertTrue(frame().customGeometry().isEmpty());
    }

    /** What the level's draw listeners submit for one frame, the camera at the first block. */
    private static SubmitNodeStorage frame()
    {
        // Fresh storage and state each call, so one frame's submissions never mix with another's.
        SubmitNodeStorage storage = new SubmitNodeStorage();
        LevelRenderState state = new LevelRenderState();

        state.cameraRenderState.pos = new Vec3(100, 200, 100);
        // The anonymous context hands listeners a new pose stack and this storage as the
        // collector, then the filled storage is returned.
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext()
        {
            public PoseStack poseStack() { return new PoseStack(); }
            public SubmitNodeCollector submitNodeCollector() { return storage; }
            public LevelRenderState levelState() { return state; }
        });

        return storage;
    }
}
