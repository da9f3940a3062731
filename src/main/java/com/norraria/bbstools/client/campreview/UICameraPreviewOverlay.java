package com.norraria.bbstools.client.campreview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.IUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * Top-level host for the per-camera preview panes.
 *
 * {@link #syncChildren()} reads {@link CameraPreviewRegistry}:
 * - When an enabled preview exists that isn't in {@link #windows}, a new
 *   {@link UICameraPreviewWindow} is created and added as a child.
 * - When a preview has been removed or disabled, its window is destroyed.
 *
 * The user closes / moves / resizes each window via the buttons inside.
 */
@Deprecated
public class UICameraPreviewOverlay extends UIElement {

    private final Map<UUID, UICameraPreviewWindow> windows = new HashMap<>();

    /** Every live overlay instance, so {@link #tickAlle()} can sync them all. */
    private static final Set<UICameraPreviewOverlay> LEBENDE =
        Collections.newSetFromMap(new WeakHashMap<>());

    /** Syncs the preview windows of every live overlay. */
    public static void tickAlle() {
        // Iterates a copy because the weak set can drop entries and constructors add to it during
        // the loop. One overlay throwing does not stop the others.
        for (UICameraPreviewOverlay o : new ArrayList<>(LEBENDE)) {
            try {
                o.syncChildren();
            } catch (Throwable ignored) {}
        }
    }

    public UICameraPreviewOverlay() {
        // The set is weak, so registering here does not keep the overlay alive.
        LEBENDE.add(this);
        // Fill the whole parent; child windows position themselves
        // inside via their stored windowX/windowY/W/H.
        this.wh(1F, 1F);
    }

    @Override
    public void render(UIContext context) {
        super.render(context);
    }

    @Override
    public boolean subMouseClicked(UIContext context) {
        // Pass clicks to children, topmost first.
        List<IUIElement> kids = getChildren();
        // Walks from the last child to the first, and the first child that handles the click stops
        // the search.
        for (int i = kids.size() - 1; i >= 0; i--) {
            IUIElement child = kids.get(i);
            if (child.isVisible() && child.mouseClicked(context) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean subMouseScrolled(UIContext context) {
        List<IUIElement> kids = getChildren();
        // Same last-to-first order as clicks, so the same window receives both.
        for (int i = kids.size() - 1; i >= 0; i--) {
            IUIElement child = kids.get(i);
            if (child.isVisible() && child.mouseScrolled(context) != null) {
                return true;
            }
        }
        return false;
    }

    public void syncChildren() {
        // Add a window for every active preview that doesn't have one yet.
        for (CameraPreview p : CameraPreviewRegistry.list()) {
            if (!p.enabled) continue;
            // Keyed by preview id, so each preview gets at most one window per overlay.
            if (windows.containsKey(p.id)) continue;
            UICameraPreviewWindow win = new UICameraPreviewWindow(p);
            windows.put(p.id, win);
            add(win);
        }

        // Drop windows whose preview is gone or has been disabled.
        java.util.Iterator<Map.Entry<UUID, UICameraPreviewWindow>> it = windows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, UICameraPreviewWindow> e = it.next();
            CameraPreview p = CameraPreviewRegistry.find(e.getKey());
            // Disabling drops the window. Re-enabling builds a new one from the preview's stored
            // rect.
            if (p == null || !p.enabled) {
                remove(e.getValue());
                it.remove();
            }
        }
    }
}
