package com.norraria.bbstools.client.timeline;

import com.norraria.bbstools.BBSToolsMod;
import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * Command: {@code /bbstools ripple-delete}
 * <p>
 * Deletes the currently-selected timeline clip and shifts all clips that
 * start at or after it left by its duration. The selected clip is found
 * from whichever clip editor currently holds a selection (camera / action
 * / screen), and ripple is applied across the camera, screen and every
 * replay's action lane.
 * <p>
 * Reflection summary:
 * <ul>
 *   <li>{@code BBSModClient.getDashboard()} → Dashboard instance</li>
 *   <li>{@code dashboard.getPanel(UIFilmPanel.class)} → film panel or null</li>
 *   <li>{@code UIFilmPanel.cameraEditor}/{@code actionEditor}/{@code screenEditor}
 *       → field containing the clip editor</li>
 *   <li>{@code editor.getClip()} → selected clip or null</li>
 *   <li>{@code filmPanel.getData()} → the film</li>
 *   <li>{@code film.camera.get()} / {@code film.screen.get()} → clip lists</li>
 *   <li>{@code film.replays.getList().get(i).actions.get()} → action lists</li>
 *   <li>{@code clip.tick} / {@code clip.duration} values via {@code get()} / {@code set(int)}</li>
 *   <li>{@code container.remove(clip)} and {@code filmPanel.save()} if present</li>
 * </ul>
 * If a step fails, the command reports an error in chat.
 */
public final class RippleDeleteCommand {

    private static final String BBS_MOD_CLIENT = "braridor.bbs_mod.BBSModClient";
    private static final String UI_FILM_PANEL  = "braridor.bbs_mod.ui.film.UIFilmPanel";

    private RippleDeleteCommand() {}

    /**
     * Register the command with Fabric's client-side commands API.
     */
    public static void register() {
        // The command tree is built inside Fabric's callback, each time the client command
        // dispatcher fires the event.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
        	RippleDeleteCommand.registerCommand(dispatcher));
        BBSToolsMod.LOG.info("RippleDeleteCommand: /bbstools ripple-delete registered");
    }

    // -----------------------------------------------------------------
    // Command registration
    // -----------------------------------------------------------------

    private static void registerCommand(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(
            ClientCommands.literal("bbstools")
                .then(ClientCommands.literal("ripple-delete")
                    .executes(ctx -> {
                        run(ctx.getSource());
                        // This always returns 1, even when run reported an error; failures surface
                        // only as chat messages.
                        return 1;
                    })
                )
        );
    }

    // -----------------------------------------------------------------
    // Main execution path
    // -----------------------------------------------------------------

    private static void run(FabricClientCommandSource source) {
        try {
            // 1. Find the dashboard + film panel.
            Object filmPanel = findOpenFilmPanel();
            if (filmPanel == null) {
                reply(source, "Ripple delete: no film editor is open.");
                return;
            }

            // 2. Find which clip editor has a selection.
            Object[] selection = findSelectedClip(filmPanel);
            // Editors are tried in the order camera, action, screen. If several hold a selection,
            // the first one wins.
            if (selection == null) {
                reply(source, "Ripple delete: no clip is selected. Click a clip in the timeline first.");
                return;
            }
            Object selectedClip = selection[0];
            String  selectedFromEditor = (String) selection[1];

            // Both reads throw when the field is missing or not a Number. That happens before
            // anything is modified, and the outer catch reports it.
            int deletedTick     = readIntValue(selectedClip, "tick");
            int deletedDuration = readIntValue(selectedClip, "duration");

            // A zero or negative duration aborts before any clip is touched. A negative shift
            // would move trailing clips right.
            if (deletedDuration <= 0) {
                reply(source, "Ripple delete: selected clip has non-positive duration; aborting.");
                return;
            }

            // 3. Get direct access to the film so we can remove the clip
            //    + ripple all trailing clips across ALL lanes.
            Object film = invoke(filmPanel, "getData");
            if (film == null) {
                reply(source, "Ripple delete: dashboard has no active film.");
                return;
            }

            int shiftedClips = 0;

            // Ripple runs across every lane, not only the selected clip's lane, so clips in other
            // lanes that start at or after deletedTick also move.
            shiftedClips += rippleClipsContainer(getField(film, "camera"),  selectedClip, deletedTick, deletedDuration);
            shiftedClips += rippleClipsContainer(getField(film, "screen"),  selectedClip, deletedTick, deletedDuration);

            Object replays = getField(film, "replays");
            if (replays != null) {
                Object replayList = invoke(replays, "getList");
                if (replayList instanceof List<?> list) {
                    for (Object replay : list) {
                        // A replay without an actions field yields null, which
                        // rippleClipsContainer treats as an empty lane.
                        Object actions = getField(replay, "actions");
                        shiftedClips += rippleClipsContainer(actions, selectedClip, deletedTick, deletedDuration);
                    }
                }
            }

            // 4. Remove the deleted clip from whichever container held it.
            removeFromAllContainers(film, selectedClip);

            // 5. Save the film if the panel supports it.
            invokeIfPresent(filmPanel, "save");

            // The shifted count is the sum over camera, screen and all action lanes.
            reply(source, "Ripple delete: removed clip from %s (tick=%d, dur=%d), shifted %d trailing clips left."
                .formatted(selectedFromEditor, deletedTick, deletedDuration, shiftedClips));
        } catch (Throwable t) {
            BBSToolsMod.LOG.error("Ripple delete failed", t);
            // Any Throwable ends the command here. Lanes already shifted before the failure stay
            // shifted and the clip is not removed.
            reply(source, "Ripple delete failed: " + t.getClass().getSimpleName() + " — see bbstools-console.log");
        }
    }

    // -----------------------------------------------------------------
    // Reflection helpers
    // -----------------------------------------------------------------

    private static Object findOpenFilmPanel() throws Exception {
        Class<?> clientCls = Class.forName(BBS_MOD_CLIENT);
        Method getDashboard = clientCls.getMethod("getDashboard");
        // The receiver is null because getDashboard is looked up and invoked as a static method.
        Object dashboard = getDashboard.invoke(null);
        if (dashboard == null) return null;

        Class<?> filmPanelCls = Class.forName(UI_FILM_PANEL);
        // getMethod only finds public methods, including inherited ones, on the dashboard's
        // runtime class.
        Method getPanel = dashboard.getClass().getMethod("getPanel", Class.class);
        return getPanel.invoke(dashboard, filmPanelCls);
    }

    private static Object[] findSelectedClip(Object filmPanel) throws Exception {
        String[] editorFields = new String[] { "cameraEditor", "actionEditor", "screenEditor" };
        for (String fieldName : editorFields) {
            Object editor = getField(filmPanel, fieldName);
            if (editor == null) continue;

            // The editor exposes its selected clip via getClip().
            Object clip = invoke(editor, "getClip");
            if (clip != null) {
                return new Object[] { clip, fieldName };
            }
        }
        return null;
    }

    /**
     * Shift every clip in the given container (whose {@code get()} returns
     * a list) that starts at or after the deleted clip's start tick.
     */
    private static int rippleClipsContainer(Object container, Object skipClip, int deletedTick, int deletedDuration) {
        if (container == null) return 0;
        int shifted = 0;
        try {
            Object listObj = invoke(container, "get");
            // A container whose get() does not return a List counts as zero shifted clips.
            if (!(listObj instanceof List<?> list)) return 0;

            // Snapshot the iteration list because we're about to modify clip ticks.
            List<Object> snapshot = new ArrayList<>(list);
            for (Object clip : snapshot) {
                // This is an identity skip: the deleted clip keeps its tick and is removed
                // afterwards.
                if (clip == skipClip) continue;
                int tick = readIntValue(clip, "tick");
                // The comparison is >=, so a clip starting at the same tick as the deleted one
                // moves too.
                if (tick >= deletedTick) {
                    // With deletedTick 100 and duration 40, a clip at 150 moves to 110 and one at
                    // 120 moves to 80. With deletedTick 10 and duration 40, a clip at 25 clamps to
                    // 0 instead of -15.
                    int newTick = Math.max(0, tick - deletedDuration);
                    writeIntValue(clip, "tick", newTick);
                    shifted++;
                }
            }
        } catch (Throwable t) {
            // A failure midway leaves the clips already processed shifted, and they are included
            // in the returned count.
            BBSToolsMod.LOG.warn("rippleClipsContainer error on {}: {}",
                container.getClass().getSimpleName(), t.toString());
        }
        return shifted;
    }

    /**
     * Remove the deleted clip from every clip container of the film
     * (camera, screen and each replay's actions) via the container's
     * one-argument {@code remove} method.
     */
    private static void removeFromAllContainers(Object film, Object clipToRemove) {
        // The list may hold nulls for missing fields; those are skipped below.
        List<Object> containers = new ArrayList<>();
        containers.add(getField(film, "camera"));
        containers.add(getField(film, "screen"));
        Object replays = getField(film, "replays");
        if (replays != null) {
            try {
                Object replayList = invoke(replays, "getList");
                if (replayList instanceof List<?> list) {
                    for (Object r : list) containers.add(getField(r, "actions"));
                }
            } catch (Throwable ignored) {}
        }

        for (Object container : containers) {
            if (container == null) continue;
            try {
                // Uses the first one-argument remove method found in the
                // container's class hierarchy.
                Method remove = findMethod(container.getClass(), "remove", 1);
                if (remove != null) {
                    // This is invoked on every container regardless of which one holds the clip.
                    // Any exception is logged at debug level and the loop continues.
                    remove.invoke(container, clipToRemove);
                }
            } catch (Throwable t) {
                BBSToolsMod.LOG.debug("remove failed on container {}: {}",
                    container.getClass().getSimpleName(), t.toString());
            }
        }
    }

    private static int readIntValue(Object target, String fieldName) throws Exception {
        Object valueInt = getField(target, fieldName);
        if (valueInt == null) {
            throw new IllegalStateException("Field " + fieldName + " not found or null on " + target.getClass().getName());
        }
        Method get = valueInt.getClass().getMethod("get");
        Object boxed = get.invoke(valueInt);
        // Any Number is accepted and narrowed with intValue(), so 12.7 reads as 12.
        if (boxed instanceof Number n) return n.intValue();
        throw new IllegalStateException("Field " + fieldName + " did not return a Number (got " + boxed + ")");
    }

    private static void writeIntValue(Object target, String fieldName, int value) throws Exception {
        Object valueInt = getField(target, fieldName);
        // Writing does nothing when the field is missing, has no one-argument set, or set takes a
        // type other than int, Integer or Object.
        if (valueInt == null) return;
        Method set = findMethod(valueInt.getClass(), "set", 1);
        if (set == null) return;
        Class<?> param = set.getParameterTypes()[0];
        // For Integer and Object parameters the int is autoboxed by invoke.
        if (param == int.class || param == Integer.class) {
            set.invoke(valueInt, value);
        } else if (param == Object.class) {
            set.invoke(valueInt, value);
        }
    }

    private static Object getField(Object target, String name) {
        if (target == null) return null;
        Class<?> cls = target.getClass();
        // The walk stops before Object. The first class declaring the name wins, so a subclass
        // field hides a superclass field with the same name.
        while (cls != null && cls != Object.class) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                // setAccessible allows private fields. If it or the read throws, the result is
                // null and superclasses are not searched further.
                return f.get(target);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    private static Object invoke(Object target, String name) throws Exception {
        Method m = findMethod(target.getClass(), name, 0);
        // Missing required methods throw NoSuchMethodException, which aborts the command through
        // the outer catch.
        if (m == null) throw new NoSuchMethodException(name + "() on " + target.getClass().getName());
        return m.invoke(target);
    }

    private static void invokeIfPresent(Object target, String name) {
        try {
            Method m = findMethod(target.getClass(), name, 0);
            if (m != null) m.invoke(target);
        } catch (Throwable t) {
            BBSToolsMod.LOG.debug("invokeIfPresent({}) failed: {}", name, t.toString());
        }
    }

    /**
     * This searches declared methods, including private ones, from the class upward. The first
     * match by name and parameter count wins regardless of parameter types, and getDeclaredMethods
     * returns them in no defined order.
     */
    private static Method findMethod(Class<?> cls, String name, int arity) {
        Class<?> c = cls;
        while (c != null) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == arity) {
                    m.setAccessible(true);
                    return m;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    private static void reply(FabricClientCommandSource source, String msg) {
        // Every reply gets the same prefix so messages from this command are recognisable in chat.
        source.sendFeedback(Component.literal("[BBSTools] " + msg));
    }
}
