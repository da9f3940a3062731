/*
 * Checks the handlers behind the editor's look: the chroma sky colour and terrain hiding, and
 * editor mode skipping chunks, mob rendering and mob ticks. It also covers the button skin, scroll
 * bar colours, and the bake bar in the replay list fed by shared animation bakes. Most handlers
 * are called directly, and the mob tick one through MixinBruecke. Every setting and static flag
 * changed here is restored after each test. aufzeichnend turns drawing into a list of colour/width
 * strings for comparison.
 */
package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.norraria.bbstools.client.bbs.fastpath.AnimationBakeCache;
import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.editormode.EditorMode;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The look handlers: chroma sky, editor-mode skips, the button skin and the bake bar, called as their mixins do. */
class OberflaechenLogikTest
{
    @AfterEach
    void zuruecksetzen()
    {
        // Restores chroma off, green, terrain shown; editor mode, custom size and army bake off;
        // and an empty bake cache.
        BBSSettings.chromaSkyEnabled.set(false);
        BBSSettings.chromaSkyColor.set(0x00FF00);
        BBSSettings.chromaSkyTerrain.set(true);
        EditorMode.ACTIVE = false;
        BBSRendering.setCustomSize(false);
        BBSPerfConfig.ENABLE_ARMY_BAKE = false;
        AnimationBakeCache.clear();
    }

    @Test
    void chromaHimmelFaerbtUndVerbirgt()
    {
        // With chroma off there is no colour and nothing is hidden.
        assertNull(ChromaHimmelLogik.farbeOderNull());
        assertFalse(ChromaHimmelLogik.gelaendeVerbergen());

        BBSSettings.chromaSkyEnabled.set(true);
        BBSSettings.chromaSkyColor.set(0x3366CC);

        int farbe = ChromaHimmelLogik.farbeOderNull();

        // The stored RGB comes back with its alpha set to 0xFF.
        assertEquals(0xFF3366CC, farbe);
        // The channel at shift 8 is the byte 0x66, scaled into 0 to 1 by dividing by 255.
        assertEquals(0x66 / 255F, ChromaHimmelLogik.kanal(farbe, 8));
        // Terrain, clouds and block entities stay while the chroma sky shows the terrain.
        assertFalse(ChromaHimmelLogik.gelaendeVerbergen());
        BBSSettings.chromaSkyTerrain.set(false);
        // Terrain is hidden only when chroma is on and chromaSkyTerrain is off.
        assertTrue(ChromaHimmelLogik.gelaendeVerbergen());
    }

    @Test
    void editorModusUeberspringtChunksUndMobs()
    {
        Level welt = new ClientLevel(Level.OVERWORLD, null);
        Zombie zombie = new Zombie(welt);

        // Outside editor mode the zombie is not skipped.
        assertFalse(EditorModeMobRenderSkipLogik.ueberspringen(zombie));

        EditorMode.ACTIVE = true;

        assertTrue(EditorModeChunkSkipLogik.shouldSkipChunks());
        assertTrue(EditorModeMobRenderSkipLogik.ueberspringen(zombie));
        // The mob tick body lives in kernel.logik, where the bridge looks too.
        assertTrue(MixinBruecke.rufeUndAbbrechen("EditorModeTickSkipLogik", "ueberspringen", zombie));
        // An item entity is not skipped, even in editor mode.
        assertFalse(EditorModeMobRenderSkipLogik.ueberspringen(new ItemEntity(welt, 0, 0, 0, null)));

        // A video export draws the world as it is.
        BBSRendering.setCustomSize(true);
        // With custom size on, neither chunks nor the zombie are skipped.
        assertFalse(EditorModeChunkSkipLogik.shouldSkipChunks());
        assertFalse(EditorModeMobRenderSkipLogik.ueberspringen(zombie));
    }

    @Test
    void knopfUndBalkenSkin()
    {
        List<String> flaechen = new ArrayList<>();
        UIContext kontext = aufzeichnend(flaechen);
        UIButton knopf = new UIButton(IKey.raw("OK"), null);

        // Area at 10,10 with width 40 and height 20, so (20, 15) lies inside and x = 0 lies
        // outside.
        knopf.area.set(10, 10, 40, 20);
        kontext.mouseX = 0;
        UIButtonSkinLogik.zeichneSkin(knopf, kontext);
        kontext.mouseX = 20;
        kontext.mouseY = 15;
        UIButtonSkinLogik.zeichneSkin(knopf, kontext);
        knopf.custom = true;
        knopf.customColor = 0x00336699;
        kontext.mouseX = 0;
        UIButtonSkinLogik.zeichneSkin(knopf, kontext);

        // One box per call, 40 wide: the normal colour, then the hover colour, then the custom
        // colour with its zero alpha made opaque.
        assertEquals(List.of("ff212428/40", "ff2e333a/40", "ff336699/40"), flaechen);
        // Scroll bars take the accent blue and keep their alpha; a transparent one becomes opaque.
        assertEquals(0x804D9CFF, OberflaechenFarbenLogik.scrollbalken(0x80123456));
        assertEquals(0xFF4D9CFF, OberflaechenFarbenLogik.scrollbalken(0x00123456));
    }

    @Test
    void gleicheReplaysTeilenIhrGebackenesUndDieListeZeigtDenStand() throws Exception
    {
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "backen");
        Replay erstes = panel.getData().replays.addReplay();
        Replay zweites = panel.getData().replays.addReplay();

        // The second replay runs four ticks; the first keeps the film's length.
        zweites.looping.set(4);
        panel.getController().createEntities();

        IEntity a = panel.getController().getEntities().get(0);
        IEntity b = panel.getController().getEntities().get(1);

        // Replays with the same model and samples bake into one shared tick map.
        AnimationBakeCache.bind(a, AnimationBakeCache.signatureOf("m", new float[] {1, 2}));
        AnimationBakeCache.bind(b, AnimationBakeCache.signatureOf("m", new float[] {1, 2}));
        // Only ticks 0 and 1 are baked, and only through a; b reaches them through the shared
        // group.
        AnimationBakeCache.put(a, 0, new float[16]);
        AnimationBakeCache.put(a, 1, new float[16]);

        assertSame(AnimationBakeCache.groupOf(a), AnimationBakeCache.groupOf(b));
        assertEquals(1, AnimationBakeCache.signatureGroups());

        List<String> flaechen = new ArrayList<>();

        BBSPerfConfig.ENABLE_ARMY_BAKE = true;
        // Each bar is a full red row of the width 100 passed in, then green for the baked share:
        // for the second replay, 2 of 4 ticks gives 50.
        UIReplayListCacheBarLogik.draw(panel, aufzeichnend(flaechen), zweites, 1, 0, 0, 100, 20, 0);
        UIReplayListCacheBarLogik.draw(panel, aufzeichnend(flaechen), erstes, 0, 0, 0, 100, 20, 0);

        // Two of the second replay's four ticks: red row, half green. The first replay's length
        // is the film's (at least one tick), so it is full.
        assertEquals(List.of("ffd23c3c/100", "ff3cdc5a/50", "ffd23c3c/100", "ff3cdc5a/100"), flaechen);
    }

    /** A context whose batcher notes each filled box as colour/width. */
    private static UIContext aufzeichnend(List<String> flaechen)
    {
        UIContext kontext = new UIContext(null);

        kontext.batcher = new Batcher2D(null)
        {
            @Override
            public void box(float x1, float y1, float x2, float y2, int color)
            {
                // The width is x2 − x1 cast to int; outlines draw nothing, so only filled boxes
                // are recorded.
                flaechen.add(Integer.toHexString(color) + "/" + (int) (x2 - x1));
            }

            @Override
            public void outline(float x1, float y1, float x2, float y2, int color)
            {}
        };

        return kontext;
    }
}
