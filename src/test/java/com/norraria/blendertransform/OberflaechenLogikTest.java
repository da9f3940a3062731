package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.editormode.EditorMode;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The look handlers: chroma sky, editor-mode skips and the button skin, called as their mixins do. */
class OberflaechenLogikTest
{
    @AfterEach
    void zuruecksetzen()
    {
        BBSSettings.chromaSkyEnabled.set(false);
        BBSSettings.chromaSkyColor.set(0x00FF00);
        BBSSettings.chromaSkyTerrain.set(true);
        EditorMode.ACTIVE = false;
        BBSRendering.setCustomSize(false);
    }

    @Test
    void chromaHimmelFaerbtUndVerbirgt()
    {
        assertNull(ChromaHimmelLogik.farbeOderNull());
        assertFalse(ChromaHimmelLogik.gelaendeVerbergen());

        BBSSettings.chromaSkyEnabled.set(true);
        BBSSettings.chromaSkyColor.set(0x3366CC);

        int farbe = ChromaHimmelLogik.farbeOderNull();

        assertEquals(0xFF3366CC, farbe);
        assertEquals(0x66 / 255F, ChromaHimmelLogik.kanal(farbe, 8));
        // Terrain, clouds and block entities stay while the chroma sky shows the terrain.
        assertFalse(ChromaHimmelLogik.gelaendeVerbergen());
        BBSSettings.chromaSkyTerrain.set(false);
        assertTrue(ChromaHimmelLogik.gelaendeVerbergen());
    }

    @Test
    void editorModusUeberspringtChunksUndMobs()
    {
        Level welt = new ClientLevel(Level.OVERWORLD, null);
        Zombie zombie = new Zombie(welt);

        assertFalse(EditorModeMobRenderSkipLogik.ueberspringen(zombie));

        EditorMode.ACTIVE = true;

        assertTrue(EditorModeChunkSkipLogik.shouldSkipChunks());
        assertTrue(EditorModeMobRenderSkipLogik.ueberspringen(zombie));
        // The mob tick body lives in kernel.logik, where the bridge looks too.
        assertTrue(MixinBruecke.rufeUndAbbrechen("EditorModeTickSkipLogik", "ueberspringen", zombie));
        assertFalse(EditorModeMobRenderSkipLogik.ueberspringen(new ItemEntity(welt, 0, 0, 0, null)));

        // A video export draws the world as it is.
        BBSRendering.setCustomSize(true);
        assertFalse(EditorModeChunkSkipLogik.shouldSkipChunks());
        assertFalse(EditorModeMobRenderSkipLogik.ueberspringen(zombie));
    }

    @Test
    void knopfSkinHelltBeimUeberfahrenAuf()
    {
        List<Integer> flaechen = new ArrayList<>();
        UIContext kontext = new UIContext(null);
        UIButton knopf = new UIButton(IKey.raw("OK"), null);

        kontext.batcher = new Batcher2D(null)
        {
            @Override
            public void box(float x1, float y1, float x2, float y2, int color)
            {
                flaechen.add(color);
            }

            @Override
            public void outline(float x1, float y1, float x2, float y2, int color)
            {}
        };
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

        assertEquals(List.of(0xFF212428, 0xFF2E333A, 0xFF336699), flaechen);
    }
}
