/*
 * Checks the camera-preview tiles that show one preview per active Add-Camera clip on a layer
 * mounted over the dashboard. Setup opens a film, wires the overlay and keeps the mounted layer.
 * Each test adds clips through clip(), advances ticks so the layer's per-tick update syncs its
 * tiles, then drives the mouse and keys through Main.input. Free-fly poses and pick results are
 * kept in static maps keyed by clip id, so teardown clears them along with the layer.
 */
package com.norraria.bbstools.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.norraria.bbstools.client.campreview.AltCamModeOverrides;
import com.norraria.bbstools.client.campreview.BoneHoverPickService;
import com.norraria.bbstools.client.campreview.UIClipCameraPreview;
import com.norraria.bbstools.client.campreview.UIClipPreviewLayer;
import com.norraria.bbstools.clip.BBSToolsAddCameraClip;
import com.norraria.blendertransform.UiDashboardCamPreviewLogik;

import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.utils.Area;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The preview tiles of the Add-Camera clips, on the layer the dashboard mounts
 * (UIDashboardCamPreviewMixin's body): they follow the active clips, lay themselves out in the
 * film viewport's corner, and fly a free camera pose.
 */
class CameraPreviewTilesTest
{
    /**
     * Per-test handles: the dashboard, the film panel whose camera track holds the clips, and the
     * layer the tiles live in.
     */
    UIDashboard dashboard;
    UIFilmPanel panel;
    UIClipPreviewLayer layer;

    @BeforeEach
    void mounted() throws Exception
    {
        ClientStart.start();
        this.dashboard = Bedienung.dashboard();
        this.panel = Bedienung.neuerFilm(this.dashboard, "kameravorschau");
        // Wiring mounts a UIClipPreviewLayer into the dashboard's main element, and the first one
        // found is taken as the layer under test.
        UiDashboardCamPreviewLogik.wireCamPreviewOverlay(this.dashboard);
        this.layer = this.dashboard.main.getChildren(UIClipPreviewLayer.class).get(0);
    }

    @AfterEach
    void unmounted()
    {
        // Pick state and free poses live in static maps keyed by clip id, so they are released
        // here or they would leak into the next test.
        this.tiles().forEach((tile) -> BoneHoverPickService.releaseClip(tile.clipId));
        this.layer.removeFromParent();
        AltCamModeOverrides.FREE_POSES.clear();
    }

    BBSToolsAddCameraClip clip()
    {
        BBSToolsAddCameraClip clip = new BBSToolsAddCameraClip();

        // 100 ticks keeps the clip active for the ticks the tests advance.
        clip.duration.set(100);
        this.panel.getData().camera.addClip(clip);

        return clip;
    }

    List<UIClipCameraPreview> tiles()
    {
        return this.layer.getChildren(UIClipCameraPreview.class);
    }

    @Test
    void tilesFollowTheActiveClipsAndFlyAFreePose()
    {
        BBSToolsAddCameraClip first = this.clip();
        BBSToolsAddCameraClip second = this.clip();

        first.offset.set(new Point(10, 64, 20));
        // Two ticks let the tick hook that ClientStart registers create one tile per active clip.
        Main.input("tick 2");
        assertEquals(2, this.tiles().size());

        // A disabled clip is no longer active, so its tile goes on the next ticks.
        second.enabled.set(false);
        Main.input("tick 2");
        assertEquals(1, this.tiles().size());

        /* F over the tile takes the keyboard; W flies the free pose forward (+Z at yaw 0) */
        UIClipCameraPreview tile = this.tiles().get(0);

        // The mouse over the tile's centre is needed for F to reach that tile.
        Main.input("move " + tile.area.mx() + " " + tile.area.my());
        Main.input("key F");
        assertTrue(tile.freeFlyActive);
        Main.input("key W");

        double[] pose = AltCamModeOverrides.FREE_POSES.get(tile.clipId);

        // X stays 10 and Z grows by 0.15, one W step forward at yaw 0; the clip's own offset keeps
        // Z 20, so flying changes only the stored free pose.
        assertEquals(10, pose[0], 1E-6);
        assertEquals(20.15, pose[2], 1E-6);
        assertEquals(20, first.offset.get().z, 1E-6);
    }

    @Test
    void autoLayoutFillsTheViewportCornerAroundMovedTiles()
    {
        this.clip();
        this.clip();
        Main.input("tick 2");

        Area viewport = this.panel.preview.getViewport();
        List<UIClipCameraPreview> tiles = new ArrayList<>(this.tiles());

        // Sorted by y, so a is the upper tile and b the lower.
        tiles.sort(Comparator.comparingInt((tile) -> tile.area.y));

        Area a = tiles.get(0).area;
        Area b = tiles.get(1).area;

        /* At this window's size the free corner (right of the toolbar, under the HUD) takes one
           column: two 16:9 tiles stacked 6 apart, the lower one 8 in from the bottom right */
        assertEquals(a.w, b.w);
        // 0.5625 is 9/16, the 16:9 aspect.
        assertEquals((int) (a.w * 0.5625F), a.h);
        assertEquals(viewport.ex() - 8, a.ex());
        assertEquals(viewport.ex() - 8, b.ex());
        assertEquals(6, b.y - a.ey());
        assertEquals(viewport.ey() - 8, b.ey());
        assertTrue(a.y >= this.panel.preview.hud.area.ey() + 8);

        /* A tile dragged by its header stays put; the other takes the corner alone */
        UIClipCameraPreview moved = tiles.get(0);
        UIClipCameraPreview other = tiles.get(1);
        int before = moved.area.x;
        // The grab point is 20 in from the left and 2 below the top, inside the header strip, and
        // the drag moves it by (-30, -40).
        int x = moved.area.x + 20;
        int y = moved.area.y + 2;

        Main.input("click " + x + " " + y);
        Main.input("move " + (x - 30) + " " + (y - 40));
        Main.input("release " + (x - 30) + " " + (y - 40));
        // One tick lets the layout run again with the moved tile taken out.
        Main.input("tick 1");

        assertTrue(moved.manuallyPositioned);
        assertEquals(before - 30, moved.area.x);
        assertEquals(viewport.ex() - 8, other.area.ex());
        assertEquals(viewport.ey() - 8, other.area.ey());
        // Alone in the corner, the other tile is laid out wider than before.
        assertTrue(other.area.w > moved.area.w);
    }

    @Test
    void aClickOnATileBodyPicksThroughTheClipCameraAndPutsTheMainCameraBack()
    {
        this.clip().offset.set(new Point(10, 64, 20));
        Main.input("tick 2");

        UIClipCameraPreview tile = this.tiles().get(0);
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vec3 position = camera.position();
        float yaw = camera.yRot();

        // Main-camera position and yaw are captured first, so the check below shows that the pick
        // renders through the clip camera and then puts the main camera back.
        Bedienung.klick(tile.area.mx(), tile.area.my());

        assertEquals(position, camera.position());
        assertEquals(yaw, camera.yRot());
        assertTrue(BoneHoverPickService.RESULTS.containsKey(tile.clipId));
        // A body click neither starts a drag-move nor turns on free flight.
        assertTrue(!tile.manuallyPositioned && !tile.freeFlyActive);
    }
}
