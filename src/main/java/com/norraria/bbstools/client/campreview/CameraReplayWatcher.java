package com.norraria.bbstools.client.campreview;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.AnchorForm;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.UIScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the active BBS film's replays once per client tick and
 * auto-creates / removes camera previews as replays gain or lose an
 * {@link AnchorForm} form.
 *
 * Behaviour:
 * <ul>
 *   <li>A new AnchorForm replay is added => a new preview appears,
 *       tracking that replay. Placed in the auto-layout column.</li>
 *   <li>The AnchorForm is removed (or the form swapped) => the
 *       matching preview is destroyed.</li>
 *   <li>Other form types are ignored.</li>
 * </ul>
 *
 * Tracked previews carry their replay reference.
 */
@Deprecated
public final class CameraReplayWatcher {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/cam-preview/auto-attach");

    /** replay -> preview id mapping so we know which preview tracks which replay. */
    private static final WeakHashMap<Replay, UUID> AUTO_BOUND = new WeakHashMap<>();

    private CameraReplayWatcher() {}

    public static void register() {
        // tick() is the only caller of the scan, so AUTO_BOUND only changes from this end-of-tick
        // callback.
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> tick());
        LOG.info("Camera-replay watcher registered (auto-attach previews to AnchorForm replays)");
    }

    private static void tick() {
        try {
            // The watcher follows a single film at a time; see currentFilm().
            Film film = currentFilm();
            // With no film, every auto-spawned preview is removed. The isEmpty check skips that
            // work on idle ticks.
            if (film == null || film.replays == null) {
                if (!AUTO_BOUND.isEmpty()) clearAll();
                return;
            }

            List<Replay> replays = film.replays.getList();
            // A null list returns before any cleanup, so existing previews stay until a later tick
            // sees a list again.
            if (replays == null) return;

            // Track which replays still exist so we can drop previews
            // for replays that have been removed.
            java.util.Set<Replay> currentSet = new java.util.HashSet<>(replays);

            // Add previews for new AnchorForm replays.
            for (Replay r : replays) {
                if (r == null) continue;
                boolean isCamera = isCameraReplay(r);
                // Only two of the four combinations act. Camera and unbound spawns a preview, not
                // camera and bound removes it, so each replay has at most one auto preview.
                boolean isBound  = AUTO_BOUND.containsKey(r);

                if (isCamera && !isBound) {
                    spawnPreviewFor(r);
                } else if (!isCamera && isBound) {
                    unbindPreviewFor(r);
                }
            }

            // Cleanup previews whose replay is gone.
            java.util.Iterator<Map.Entry<Replay, UUID>> it = AUTO_BOUND.entrySet().iterator();
            // This runs after the add loop. Previews spawned this tick are in both the map and
            // currentSet, so they survive. Removal goes through the iterator to avoid
            // ConcurrentModificationException.
            while (it.hasNext()) {
                Map.Entry<Replay, UUID> e = it.next();
                if (!currentSet.contains(e.getKey())) {
                    CameraPreviewRegistry.remove(e.getValue());
                    it.remove();
                }
            }
        } catch (Throwable t) {
            // Watcher errors must never crash the client.
            LOG.debug("watcher tick failed: {}", t.toString());
        }
    }

    private static boolean isCameraReplay(Replay r) {
        try {
            // Any failure here, including a null form holder, counts as not a camera, which
            // unbinds an existing preview.
            Form form = r.form.get();
            return form instanceof AnchorForm;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void spawnPreviewFor(Replay r) {
        try {
            String label = safeName(r);
            CameraPreview p = CameraPreviewRegistry.addTracking(label, r);
            // The id is stored only after addTracking returns. If that call throws, the replay
            // stays unbound and the next tick tries again.
            AUTO_BOUND.put(r, p.id);

            // Trigger a re-layout so the new preview lands in the
            // auto-arranged column.
            Minecraft mc = Minecraft.getInstance();
            // Without a window the layout step is skipped, but the preview stays bound.
            if (mc != null && mc.getWindow() != null) {
                CameraPreviewRegistry.autoLayout(mc.getWindow().getGuiScaledWidth(),
                    mc.getWindow().getGuiScaledHeight());
            }
            LOG.info("Auto-spawned preview '{}' tracking camera replay", label);
        } catch (Throwable t) {
            LOG.debug("spawnPreviewFor failed: {}", t.toString());
        }
    }

    private static void unbindPreviewFor(Replay r) {
        try {
            // remove returns null when nothing was bound, so repeated calls do nothing.
            UUID previewId = AUTO_BOUND.remove(r);
            if (previewId != null) {
                CameraPreviewRegistry.remove(previewId);
                LOG.info("Auto-removed preview — replay's form is no longer AnchorForm");
            }
        } catch (Throwable ignored) {}
    }

    private static void clearAll() {
        try {
            for (UUID id : AUTO_BOUND.values()) {
                CameraPreviewRegistry.remove(id);
            }
            // Cleared after the loop, because removing inside the values() iteration would throw
            // ConcurrentModificationException.
            AUTO_BOUND.clear();
        } catch (Throwable ignored) {}
    }

    /**
     * Best-effort attempt to find the BBS Film being viewed. Tries the
     * film controller list first, then an open film panel; if neither
     * resolves, returns null and the watcher idles silently.
     */
    private static Film currentFilm() {
        // Path A — controller list. The last controller is used.
        try {
            java.util.List<BaseFilmController> ctls = BBSModClient.getFilms().getControllers();
            if (ctls != null && !ctls.isEmpty()) {
                // Only the last controller is checked. If it is null, the code falls through to
                // the film panel. If its film is null, it returns null without trying the panel.
                BaseFilmController ctl = ctls.get(ctls.size() - 1);
                if (ctl != null) return ctl.film;
            }
        } catch (Throwable ignored) {}

        // Path B — if a UIFilmPanel is loaded, read its data via
        // UIBaseMenu.getRoot().getChildren(...).
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || !(mc.gui.screen() instanceof UIScreen)) return null;
            UIScreen screen = (UIScreen) mc.gui.screen();
            UIBaseMenu menu = screen.getMenu();
            if (menu == null) return null;
            UIBaseMenu.UIRootElement root = menu.getRoot();
            if (root == null) return null;
            java.util.List<UIFilmPanel> panels = root.getChildren(UIFilmPanel.class);
            if (panels == null || panels.isEmpty()) return null;
            // With several film panels open, only the first one is read.
            return panels.get(0).getData();
        } catch (Throwable ignored) {}

        return null;
    }

    private static String safeName(Replay r) {
        try {
            String n = r.getName();
            if (n != null && !n.isEmpty()) return n;
        } catch (Throwable ignored) {}
        // Fallback label from the bound count. For example, three bound previews give "Camera 4".
        return "Camera " + (AUTO_BOUND.size() + 1);
    }
}
