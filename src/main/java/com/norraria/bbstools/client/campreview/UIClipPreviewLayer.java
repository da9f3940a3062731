package com.norraria.bbstools.client.campreview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.Area;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-screen layer that reconciles its {@link UIClipCameraPreview} children
 * with the contents of {@link ActiveCameraClipRegistry}: it mounts a preview
 * for each newly active clip and tears down previews whose clip dropped out
 * of the active set.
 *
 * Tiles that the user has not positioned manually are laid out in a grid in
 * the bottom-right corner of the film preview viewport so they don't stack
 * on top of each other.
 */
public class UIClipPreviewLayer extends UIElement
{
    private static final int BASE_TILE_W = 320;
    private static final int BASE_TILE_H = 180;
    private static final int MARGIN = 8;
    private static final int GAP = 6;
    private static final int MIN_TILE_W = 128;

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/cam-preview/layer");
    private final Map<UUID, UIClipCameraPreview> mounted = new HashMap<>();
    private boolean loggedFirstActive = false;
    private boolean loggedFirstRender = false;

    /** All live layers, held weakly so discarded layers can be collected. */
    private static final Set<UIClipPreviewLayer> LEBENDE = Collections.newSetFromMap(new WeakHashMap<>());

    /** Syncs the children of every live layer; failures of a single layer are logged and skipped. */
    public static void tickAlle()
    {
        for (UIClipPreviewLayer o : new ArrayList<>(LEBENDE))
        {
            try { o.syncChildren(); } catch (Throwable t) { LOG.warn("Failed to sync preview layer children", t); }
        }
    }

    public UIClipPreviewLayer()
    {
        LEBENDE.add(this);
        /* Full-size container; children position themselves freely. */
        this.wh(1f, 1f);
        LOG.info("UIClipPreviewLayer instance created, wh=1F,1F");
    }

    /**
     * Always rendered, regardless of whether the layer's area intersects the
     * viewport; the previews draw within their own areas.
     */
    @Override
    public boolean canBeRendered(Area viewport)
    {
        return true;
    }

    @Override
    public void render(UIContext context)
    {
        if (!this.loggedFirstRender)
        {
            this.loggedFirstRender = true;
            LOG.info("UIClipPreviewLayer.render() first call — area: x={} y={} w={} h={}",
                this.area.x, this.area.y, this.area.w, this.area.h);
        }

        /* Keep the layer sized to the GUI-scaled window every frame, so the
         * children's coordinates are plain screen coordinates. */
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getWindow() != null)
        {
            int sw = mc.getWindow().getGuiScaledWidth();
            int sh = mc.getWindow().getGuiScaledHeight();
            if (this.area.w != sw || this.area.h != sh)
            {
                this.area.setSize(sw, sh);
            }
        }
        super.render(context);
    }

    /**
     * Mounts a preview for every newly active clip, removes previews of clips
     * that are no longer active, then lays out the auto-positioned tiles.
     */
    public void syncChildren()
    {
        List<ActiveCameraClipRegistry.Active> active = ActiveCameraClipRegistry.snapshot();

        for (ActiveCameraClipRegistry.Active a : active)
        {
            if (this.mounted.containsKey(a.id)) continue;

            UIClipCameraPreview preview = new UIClipCameraPreview(a.clip, a.id);
            this.mounted.put(a.id, preview);
            this.add(preview);
            LOG.info("Mounted preview tile for clip {} (active count = {})", a.id, this.mounted.size());
        }

        /* Diagnostic: log once when an active clip first appears. */
        if (!this.loggedFirstActive && !active.isEmpty())
        {
            this.loggedFirstActive = true;
            LOG.info("First active clip detected — registry returning {} entries", active.size());
        }

        /* Tear down stale tiles. */
        Iterator<Map.Entry<UUID, UIClipCameraPreview>> it = this.mounted.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<UUID, UIClipCameraPreview> e = it.next();
            boolean stillActive = false;

            for (ActiveCameraClipRegistry.Active a : active)
            {
                if (a.id.equals(e.getKey()))
                {
                    stillActive = true;
                    break;
                }
            }

            if (!stillActive)
            {
                this.remove(e.getValue());
                /* Release any hover-pick state held for this clip. */
                BoneHoverPickService.releaseClip(e.getKey());
                /* Drop the alt-mode free-camera pose for this clip too. */
                AltCamModeOverrides.FREE_POSES.remove(e.getKey());
                it.remove();
            }
        }

        this.applyAutoLayout();
    }

    /**
     * Place any tiles that have NOT been manually moved by the user into a
     * grid in the bottom-right corner of the film preview viewport. Manually
     * positioned tiles are left untouched.
     */
    private void applyAutoLayout()
    {
        Minecraft mc = Minecraft.getInstance();

        if (mc == null || mc.getWindow() == null)
        {
            return;
        }

        UIFilmPanel panel = BoneHoverPickRunner.findPanel();

        if (panel == null)
        {
            return;
        }

        Area viewport = panel.preview.getViewport();
        int autoCount = 0;

        for (UIClipCameraPreview p : this.mounted.values())
        {
            if (!p.manuallyPositioned)
            {
                autoCount ++;
            }
        }

        if (autoCount == 0)
        {
            return;
        }

        int left = Math.max(viewport.x + MARGIN, panel.preview.werkzeuge.area.ex() + MARGIN);
        int top = Math.max(viewport.y + MARGIN, panel.preview.hud.area.ey() + MARGIN);
        int availableW = Math.max(1, viewport.ex() - MARGIN - left);
        int availableH = Math.max(1, viewport.ey() - MARGIN - top);
        int columns = Math.min(autoCount, Math.max(1, (availableW + GAP) / (MIN_TILE_W + GAP)));
        int rows = (autoCount + columns - 1) / columns;
        int tileW = Math.max(
            1,
            Math.min(
                BASE_TILE_W,
                Math.min(
                    (availableW - (columns - 1) * GAP) / columns,
                    ((availableH - (rows - 1) * GAP) * BASE_TILE_W) / (rows * BASE_TILE_H)
                )
            )
        );
        int tileH = (int) (tileW * (BASE_TILE_H / (float) BASE_TILE_W));
        int startX = viewport.ex() - MARGIN - (columns * tileW) - ((columns - 1) * GAP);
        int startY = viewport.ey() - MARGIN - (rows * tileH) - ((rows - 1) * GAP);

        int i = 0;

        for (UIClipCameraPreview p : this.mounted.values())
        {
            if (p.manuallyPositioned)
            {
                continue;
            }

            int c = i % columns;
            int row = i / columns;
            int x = startX + (c * (tileW + GAP));
            int y = startY + (row * (tileH + GAP));

            p.xy(x, y);
            p.wh(tileW, tileH);
            p.resize();
            i ++;
        }
    }
}
