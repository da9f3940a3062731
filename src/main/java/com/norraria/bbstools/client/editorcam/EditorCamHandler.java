package com.norraria.bbstools.client.editorcam;

import com.norraria.bbstools.client.keybinds.BBSToolsKeys;
import com.norraria.bbstools.sonden.Meldesonde;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.AnchorForm;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.UIScreen;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keybind-driven controller installer for {@link EditorCamController}.
 *
 * F8 cycles forward through the current film's replays and back to the
 * player view; SHIFT+F8 cycles backward. Press edges are detected manually
 * from the {@link BBSToolsKeys} combos.
 */
public final class EditorCamHandler
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/editor-cam");

    private static final EditorCamController CONTROLLER = new EditorCamController();

    /** Current cycle index. -1 means player view; we step 0..N-1. */
    private static int cycleIndex = -1;

    /** Whether our controller is currently injected into BBS's pipeline. */
    private static boolean controllerAdded = false;

    /** Film the cycle index is currently scoped to (for reset detection). */
    private static int lastFilmIdentity = 0;
    private static Film lastEditedFilm;

    /** Manual rising-edge tracking for cycle / cycle-reverse hotkeys. */
    private static boolean wasPressedCycleOnly = false;
    private static boolean wasPressedCycleAll = false;

    private EditorCamHandler()
    {
    }

    public static void register()
    {
        /* Force-init BBSToolsKeys so its key combos are populated. */
        BBSToolsKeys.touch();

        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) mc -> tick());

        LOG.info("Editor-cam handler registered (F8 cycles forward through all replays; Shift+F8 cycles backward). Rebindable in BBS keybind editor.");
    }

    private static void tick()
    {
        try
        {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getWindow() == null) return;

            /* Cache the film the user is editing while a screen is
               open so the cycle still works once that screen closes. */
            if (mc.gui.screen() != null)
            {
                captureEditedFilm();
            }

            long handle = mc.getWindow().handle();

            boolean shiftCurrentlyDown = comboCurrentlyHeld(handle, BBSToolsKeys.EDITOR_CAM_CYCLE_ALL);
            boolean baseCurrentlyDown = comboCurrentlyHeld(handle, BBSToolsKeys.EDITOR_CAM_CYCLE);

            /* Rising-edge detection. */
            if (shiftCurrentlyDown && !wasPressedCycleAll)
            {
                /* SHIFT+F8 fires cycle-reverse, not cycle-forward. Even
                   though the user also still holds F8, we suppress the
                   forward step in this tick to avoid double-stepping. */
                cycleStep(-1);
            }
            else if (baseCurrentlyDown && !wasPressedCycleOnly && !shiftCurrentlyDown)
            {
                cycleStep(1);
            }

            wasPressedCycleOnly = baseCurrentlyDown;
            wasPressedCycleAll = shiftCurrentlyDown;
        }
        catch (Throwable t)
        {
            /* Never let an exception throw out of the tick handler. */
            LOG.debug("editor-cam tick failed: {}", t.toString());
        }
    }

    /**
     * True when every key of the combo is currently held, so the caller can
     * detect the rising edge instead of triggering repeatedly while held.
     */
    private static boolean comboCurrentlyHeld(long windowHandle, KeyCombo combo)
    {
        if (combo == null || combo.keys == null || combo.keys.isEmpty()) return false;
        for (Integer k : combo.keys)
        {
            if (k == null) return false;
            if (!InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), k)) return false;
        }
        return true;
    }

    /**
     * Steps the cycle by {@code direction} (+1 forward, -1 backward) and
     * installs/updates the controller. Cycle index reset to "Player Camera"
     * (index -1) when the wrap-around points past the end.
     */
    private static void cycleStep(int direction)
    {
        int filmId = currentFilmIdentity();
        if (filmId != lastFilmIdentity)
        {
            lastFilmIdentity = filmId;
            cycleIndex = -1;
            removeController();
        }

        List<Replay> replays = collectReplays();
        if (replays.isEmpty())
        {
            chat("§e[BBSTools] §cNo replays in current film — open a film with at least one replay first.");
            return;
        }

        if (direction > 0)
        {
            cycleIndex = (cycleIndex >= replays.size() - 1) ? -1 : cycleIndex + 1;
        }
        else
        {
            cycleIndex = (cycleIndex <= -1) ? replays.size() - 1 : cycleIndex - 1;
        }

        if (cycleIndex == -1)
        {
            /* Wrapped back to player view → uninstall controller. */
            removeController();
            chat("§6[BBSTools] §fEditor-cam: §a→ player view §7(F8 next, Shift+F8 prev)");
            Meldesonde.HALTER.aktiv.aktion("editor-cam", "cycle → player view");
            return;
        }

        Replay r = replays.get(cycleIndex);
        CONTROLLER.setReplay(r);
        addController();
        chat("§6[BBSTools] §fEditor-cam: §a→ replay '" + safeName(r) + "' §7(" + (cycleIndex + 1) + "/" + replays.size() + ", F8 next, Shift+F8 prev)");
        Meldesonde.HALTER.aktiv.aktion("editor-cam", "cycle → replay '" + safeName(r) + "' (" + (cycleIndex + 1) + "/" + replays.size() + ")");
    }

    private static void addController()
    {
        try
        {
            if (controllerAdded) return;
            BBSModClient.getCameraController().add(CONTROLLER);
            controllerAdded = true;
        }
        catch (Throwable t)
        {
            LOG.warn("addController failed: {}", t.toString());
        }
    }

    private static void removeController()
    {
        try
        {
            if (!controllerAdded) return;
            BBSModClient.getCameraController().remove(CONTROLLER);
            controllerAdded = false;
        }
        catch (Throwable t)
        {
            LOG.warn("removeController failed: {}", t.toString());
        }
    }

    /**
     * Returns identity hash of the active film player's {@link Film}
     * (or the edited film) — when this changes between toggles we know the
     * user opened a new film and the F8 index should reset.
     */
    private static int currentFilmIdentity()
    {
        try
        {
            List<BaseFilmController> ctls = BBSModClient.getFilms().getControllers();
            if (ctls == null || ctls.isEmpty())
            {
                /* No player open — fall back to the film currently or
                   last open in the film editor. */
                Film edited = findEditedFilm();
                if (edited != null) return System.identityHashCode(edited);
                if (lastEditedFilm != null) return System.identityHashCode(lastEditedFilm);
                return 0;
            }
            BaseFilmController ctl = ctls.get(ctls.size() - 1);
            return System.identityHashCode(ctl.film);
        }
        catch (Throwable t)
        {
            return 0;
        }
    }

    /**
     * Takes the film of the last active {@link BaseFilmController} and returns
     * all of its {@link Replay}s in declaration order. Returns an empty list
     * if no film is found.
     *
     * <p>Works during film playback <em>or</em> while a film editor screen
     * is open: we snapshot the Film reference whenever a {@link UIFilmPanel}
     * is on-screen so the cycle keeps working after the user closes the
     * dashboard.
     */
    public static List<Replay> collectReplays()
    {
        List<Replay> out = new ArrayList<>();
        Film film = null;
        try
        {
            List<BaseFilmController> ctls = BBSModClient.getFilms().getControllers();
            if (ctls != null && !ctls.isEmpty())
            {
                BaseFilmController ctl = ctls.get(ctls.size() - 1);
                if (ctl != null) film = ctl.film;
            }
        }
        catch (Throwable ignored) {}

        if (film == null) film = findEditedFilm();
        if (film == null && lastEditedFilm != null) film = lastEditedFilm;

        if (film == null) return out;

        try
        {
            for (Replay r : film.replays.getList())
            {
                /* Include all replays — actor-less replays are valid
                   editor-cam targets (the controller samples position /
                   rotation keyframes only). */
                if (r == null) continue;
                out.add(r);
            }
        }
        catch (Throwable ignored) {}
        return out;
    }

    private static void captureEditedFilm()
    {
        try
        {
            Film f = findEditedFilm();
            if (f != null) lastEditedFilm = f;
        }
        catch (Throwable ignored) {}
    }

    private static Film findEditedFilm()
    {
        try
        {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || !(mc.gui.screen() instanceof UIScreen screen)) return null;
            UIBaseMenu menu = screen.getMenu();
            if (menu == null) return null;
            UIBaseMenu.UIRootElement root = menu.getRoot();
            if (root == null) return null;
            List<UIFilmPanel> panels = root.getChildren(UIFilmPanel.class);
            if (panels == null || panels.isEmpty()) return null;
            return panels.get(0).getData();
        }
        catch (Throwable ignored) {}
        return null;
    }

    /** A replay with form selected but actor toggled OFF reads as actor-less. */
    private static boolean isActorReplay(Replay r)
    {
        try
        {
            try
            {
                Object actor = r.actor.get();
                if (Boolean.FALSE.equals(actor)) return false;
            }
            catch (Throwable ignored) {}

            if (r.form == null) return false;
            Object f = r.form.get();
            if (f == null) return false;
            if (f instanceof AnchorForm) return false;
            return true;
        }
        catch (Throwable ignored) { return false; }
    }

    public static String safeName(Replay r)
    {
        if (r == null) return "(null)";
        try
        {
            String n = r.getName();
            return (n == null || n.isEmpty()) ? "(unnamed)" : n;
        }
        catch (Throwable t)
        {
            return "(?)";
        }
    }

    private static void chat(String msg)
    {
        try
        {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.player != null)
            {
                mc.player.sendSystemMessage(Component.literal(msg));
            }
        }
        catch (Throwable ignored) {}
    }

    /** True when the editor-cam controller is currently installed. */
    public static boolean isActive()
    {
        return controllerAdded;
    }

    /** Current cycle index — -1 = player view, 0..N-1 = Nth replay. */
    public static int getCycleIndex()
    {
        return cycleIndex;
    }

    /** The shared {@link EditorCamController}. */
    public static EditorCamController getController()
    {
        return CONTROLLER;
    }

    /** Direct-target setter. Installs the controller for the given replay. */
    public static void cycleTo(Replay target)
    {
        if (target == null)
        {
            cycleIndex = -1;
            removeController();
            return;
        }
        try
        {
            List<Replay> replays = collectReplays();
            int idx = -1;
            for (int i = 0; i < replays.size(); i++)
            {
                if (replays.get(i) == target) { idx = i; break; }
            }
            if (idx < 0)
            {
                /* Target is not in the current film's replays —
                   uninstall the controller. */
                cycleIndex = -1;
                removeController();
                return;
            }
            cycleIndex = idx;
            lastFilmIdentity = currentFilmIdentity();
            CONTROLLER.setReplay(target);
            addController();
            chat("§6[BBSTools] §fEditor-cam: §a→ replay '" + safeName(target) + "'");
        }
        catch (Throwable t)
        {
            LOG.warn("cycleTo failed", t);
        }
    }
}
