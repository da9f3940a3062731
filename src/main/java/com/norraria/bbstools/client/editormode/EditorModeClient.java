package com.norraria.bbstools.client.editormode;

import com.norraria.bbstools.client.campreview.ActiveCameraClipRegistry;
import com.norraria.bbstools.editormode.EditorMode;

import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.ui.framework.UIScreen;

import net.minecraft.client.Minecraft;

/**
 * Client-side runtime flags for the editor mode.
 *
 * Exposes {@link #MAIN_PREVIEW_WORLD_SKIP}: when true, the world is bypassed
 * while a camera clip is active and a BBS UIScreen is open.
 */
public final class EditorModeClient
{
    private EditorModeClient() {}

    /** When true (and no video export is running), an open UIScreen with an
     *  active camera clip causes the world rendering to be bypassed. */
    public static volatile boolean MAIN_PREVIEW_WORLD_SKIP = true;

    /**
     * Whether world rendering should be bypassed: never during a BBS video
     * export; always when {@link EditorMode#ACTIVE}; otherwise when
     * {@link #MAIN_PREVIEW_WORLD_SKIP} is on and a camera clip is active in
     * the dashboard.
     */
    public static boolean shouldBypassWorld()
    {
        /* BBS's own offscreen video exporter: while it renders at a custom
           size the world must be rendered normally. */
        try
        {
            /* Keep the export-state flag in sync. */
            boolean exporting = BBSRendering.isCustomSize();
            EditorMode.VIDEO_EXPORT_ACTIVE = exporting;
            if (exporting) return false;
        }
        catch (Throwable ignored) {}

        if (EditorMode.ACTIVE) return true;

        /* When on, the world is bypassed whenever a camera-clip is active
           and the dashboard is open. */
        if (MAIN_PREVIEW_WORLD_SKIP && isCameraClipActiveInDashboard()) return true;

        return false;
    }

    /**
     * True when at least one camera-clip is active AND a BBS UIScreen is
     * on-screen.
     */
    private static boolean isCameraClipActiveInDashboard()
    {
        try
        {
            if (ActiveCameraClipRegistry.snapshot().isEmpty()) return false;
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return false;
            return mc.gui.screen() instanceof UIScreen;
        } catch (Throwable t) { return false; }
    }

}
