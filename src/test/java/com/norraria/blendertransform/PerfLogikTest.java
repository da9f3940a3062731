/*
 * These tests call the editor's performance handlers directly, through the same entry points their
 * mixins use, and check what each one visibly does. The pause toggle clears the paused-replay bone
 * and matrix caches. The fast index lookup matches by reference first and falls back to equality
 * when the flag is off. A bulk duplicate inserts copies right after the selection. The sprint
 * field-of-view handler eases toward its sprint value and back. The static config flags and caches
 * are shared by every test, so teardown restores them.
 */
package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import com.norraria.bbstools.client.bbs.fastpath.BulkDupeFlush;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.norraria.bbstools.perf.PausedReplayBoneCache;
import com.norraria.bbstools.perf.PausedReplayMatrixCache;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.replays.UIReplayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The editor's perf handlers, called as their mixins do. */
class PerfLogikTest
{
    /**
     * Puts the flags back to the values the other tests assume (bone cache off, fast index on) and
     * clears both caches, so no cached pose carries over into the next test.
     */
    @AfterEach
    void zuruecksetzen()
    {
        BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE = false;
        BBSPerfConfig.ENABLE_REPLAY_INDEX_FAST = true;
        BaseFilmControllerPausedCacheLogik.invalidateOnToggle();
    }

    @Test
    void pausenCachesVerfallenBeimUmschalten()
    {
        UUID replay = UUID.randomUUID();
        Object schluessel = new Object();
        // The counter lives in a one-element array so the lambda can increment it; each
        // computation allocates an array of the new count, so rechnungen[0] counts real
        // computations.
        int[] rechnungen = {0};
        Supplier<float[]> pose = () -> new float[++rechnungen[0]];

        BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE = true;
        PausedReplayBoneCache.INSTANCE.store(replay, 5, new float[16]);
        assertNotNull(PausedReplayBoneCache.INSTANCE.tryGet(replay, 5));
        // The bone cache is keyed by replay and the second argument, so the same replay with 6
        // instead of 5 misses.
        assertNull(PausedReplayBoneCache.INSTANCE.tryGet(replay, 6));
        PausedReplayMatrixCache.INSTANCE.getOrCompute(schluessel, PausedReplayMatrixCache.INSTANCE.currentVersion(), pose);
        // Same key and the same current version a second time: the cache returns the stored
        // result, so the supplier ran once and the count stays at 1.
        PausedReplayMatrixCache.INSTANCE.getOrCompute(schluessel, PausedReplayMatrixCache.INSTANCE.currentVersion(), pose);
        assertEquals(1, rechnungen[0]);

        // BaseFilmController#togglePause (pause or play) drops both caches.
        BaseFilmControllerPausedCacheLogik.invalidateOnToggle();

        // Before the toggle this entry was present; afterwards it is gone.
        assertNull(PausedReplayBoneCache.INSTANCE.tryGet(replay, 5));
        // The same key, read with whatever version is current after the toggle, computes again,
        // taking the count from 1 to 2.
        PausedReplayMatrixCache.INSTANCE.getOrCompute(schluessel, PausedReplayMatrixCache.INSTANCE.currentVersion(), pose);
        assertEquals(2, rechnungen[0]);
    }

    @Test
    void schnellerIndexSuchtErstNachIdentitaet()
    {
        // The two strings are distinct objects but equal in value, so a reference search and an
        // equality search give different indices.
        String erste = new String("a");
        String zweite = new String("a");
        List<String> liste = List.of(erste, zweite);

        // A reference match on zweite finds index 1, not the equal element at 0.
        assertEquals(1, UIListFastIndexLogik.fastReferenceIndexOf(liste, zweite));
        // A third equal string is not in the list by reference, so the lookup falls back to
        // equality and returns the first equal element, 0.
        assertEquals(0, UIReplaysEditorUndoFastIndexLogik.fastReferenceIndexOf(liste, new String("a")));
        assertEquals(-1, UIListFastIndexLogik.fastReferenceIndexOf(liste, "b"));

        BBSPerfConfig.ENABLE_REPLAY_INDEX_FAST = false;
        // With the fast path off the handler searches by equality, so even zweite resolves to
        // index 0.
        assertEquals(0, UIListFastIndexLogik.fastReferenceIndexOf(liste, zweite));
    }

    @Test
    void duplizierenInEinemSchubUndEinemNeuaufbau() throws Exception
    {
        // Opens a film panel through the test harness; the three replays start in the order a, b,
        // c.
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "dupe");
        Film film = panel.getData();
        Replay a = film.replays.addReplay();
        Replay b = film.replays.addReplay();
        Replay c = film.replays.addReplay();
        UIReplayList liste = panel.replayEditor.replaysList.replays;

        // Only a gets a label, so its copy can be recognised by label alone.
        a.label.set("a");
        liste.refreshReplayList();
        liste.setCurrent(List.of(a, b));

        // Traced: [a, b, c] with a and b selected becomes [a, b, a', b', c]. The copies land at 2
        // and 3, c moves to 4, a' keeps a's label but gets a new UUID, and the selection moves to
        // the copies.
        assertTrue(UIReplayListBulkDupeCoalesceLogik.batchDupe(liste));

        List<Replay> replays = film.replays.getList();

        assertEquals(5, replays.size());
        assertSame(c, replays.get(4));
        assertEquals("a", replays.get(2).label.get());
        assertNotEquals(a.uuid.get(), replays.get(2).uuid.get());
        assertEquals(List.of(replays.get(2), replays.get(3)), liste.getCurrent());

        // The list refresh and pick wait for the next client tick.
        BulkDupeFlush.flush();
        // After the flush, the editor shows the last copy in the selection, the one at index 3.
        assertSame(replays.get(3), panel.replayEditor.getReplay());
    }

    @Test
    void sprintBlickwinkelSteigtUndFaelltZurueck()
    {
        Bedienung.dashboard();

        Minecraft mc = Minecraft.getInstance();

        // While the player is not sprinting the handler returns null.
        assertNull(SprintFovLogik.apply(mc, true, 1F, 70.0));
        mc.player.setSprinting(true);
        // Sprinting starts, then one tick passes before the handler is asked again.
        Main.input("tick 1");

        // Half the way to the sprint factor 1.15 each tick.
        assertEquals(70.0 * 1.075, SprintFovLogik.apply(mc, true, 1F, 70.0), 1e-4);
        // Even mid-sprint, passing false as the second argument makes the handler return null.
        assertNull(SprintFovLogik.apply(mc, false, 1F, 70.0));
        mc.player.setSprinting(false);

        // Starts at a non-null value so the loop runs at least once; the loop stops at the first
        // null or after 30 ticks. The assertion then requires the field of view to ease back
        // within those 30 ticks.
        Double blickwinkel = 0.0;

        for (int i = 0; i < 30 && blickwinkel != null; i++)
        {
            Main.input("tick 1");
            blickwinkel = SprintFovLogik.apply(mc, true, 1F, 70.0);
        }

        assertNull(blickwinkel);
    }
}
