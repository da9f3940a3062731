/*
 * Builds a client-side "bbstools" command tree whose subcommands read or reset static state in the
 * fracture, ragdoll, editor-cam and perf classes, or work on the player's view and the newest film
 * controller. register() only hooks Fabric's client command event, and registerCommand attaches
 * every literal branch to the dispatcher Fabric hands over. Most branches delegate to a private
 * run method, and all replies go back to the command source as chat lines. The two film-based
 * commands pick the last controller in BBSModClient's list, so the editorcam listing shows the
 * same film that add-camera-replay writes to.
 */
package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.client.editorcam.EditorCamController;
import com.norraria.bbstools.client.editorcam.EditorCamHandler;
import com.norraria.bbstools.client.ragdoll.PhysicsRagdollRegistry;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.replays.Replay;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side debug + test commands for the fracture bridge:
 * <ul>
 *   <li>{@code /bbstools fracture-test} — sanity spawn.</li>
 *   <li>{@code /bbstools fracture-debug} — live stats.</li>
 *   <li>{@code /bbstools fracture-clear} — kill everything.</li>
 *   <li>{@code /bbstools fracture-restore-blocks} — restore destroyed
 *       blocks to their pre-fire state without clearing fractures.</li>
 *   <li>{@code /bbstools fracture-help} — full action-type + editor camera
 *       documentation in chat.</li>
 *   <li>{@code /bbstools verbose-chat on|off} — toggle development chat
 *       tracing.</li>
 *   <li>{@code /bbstools editorcam} — list replays in the current film and
 *       the editor-cam cycle state.</li>
 *   <li>{@code /bbstools add-camera-replay} — add a camera-style replay at
 *       the player's current view.</li>
 * </ul>
 */
public final class FractureTestCommand {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private FractureTestCommand() {}

    /**
     * Only adds a listener; the commands are built later, when Fabric fires the event and passes
     * its dispatcher to registerCommand.
     */
    public static void register() {
        // The registry access argument is not needed by any branch, so only the dispatcher is
        // forwarded.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            registerCommand(dispatcher));
    }

    private static void registerCommand(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // A single root literal carries all subcommands as siblings; every executes lambda returns
        // 1, which Brigadier takes as the command's result value.
        dispatcher.register(ClientCommands.literal("bbstools")
            .then(ClientCommands.literal("fracture-test")
                .executes(ctx -> { runTest(ctx.getSource()); return 1; }))
            .then(ClientCommands.literal("fracture-debug")
                .executes(ctx -> { runDebug(ctx.getSource()); return 1; }))
            .then(ClientCommands.literal("fracture-clear")
                .executes(ctx -> {
                    // Resets every fracture-side registry first and restores blocks last, so the
                    // chat reply ends with the restore count.
                    FractureRegistry.clearAll();
                    BonePhysicsSimulator.clearAll();
                    CollisionWatcher.clearAll();
                    VelocityDropWatcher.clearAll();
                    FracturedBoneRegistry.clearAll();
                    BlockShatterPropagator.clearAll();
                    // restoreAll's return value is the number reported to the player, so a run
                    // with no snapshots prints 0 blocks restored.
                    int restored = BlockSnapshotRegistry.restoreAll();
                    ctx.getSource().sendFeedback(Component.literal(
                        "§aAll fracture state cleared ("
                        + restored + " blocks restored)"));
                    return 1;
                }))
            .then(ClientCommands.literal("fracture-restore-blocks")
                .executes(ctx -> {
                    // Only block snapshots are restored here; fractures, physics bodies and
                    // watchers keep running.
                    int restored = BlockSnapshotRegistry.restoreAll();
                    ctx.getSource().sendFeedback(Component.literal(
                        "§a" + restored + " blocks restored"));
                    return 1;
                }))
            .then(ClientCommands.literal("fracture-help")
                .executes(ctx -> { runHelp(ctx.getSource()); return 1; }))
            .then(ClientCommands.literal("verbose-chat")
                .then(ClientCommands.literal("on")
                    .executes(ctx -> {
                        // Writes the shared static flag directly with no other state change, so
                        // any code reading it sees the new value on its next check.
                        BBSPerfConfig.VERBOSE_DESTRUCTION_CHAT = true;
                        ctx.getSource().sendFeedback(Component.literal(
                            "§a[BBSTools] §fVerbose destruction chat: §aON §7"
                            + "(per-fire diagnostics will print to chat)"));
                        return 1;
                    }))
                .then(ClientCommands.literal("off")
                    .executes(ctx -> {
                        BBSPerfConfig.VERBOSE_DESTRUCTION_CHAT = false;
                        ctx.getSource().sendFeedback(Component.literal(
                            "§a[BBSTools] §fVerbose destruction chat: §cOFF §7"
                            + "(silent during recording, log file still has full diagnostics)"));
                        return 1;
                    })))
            .then(ClientCommands.literal("editorcam")
                .executes(ctx -> { runEditorCamInspect(ctx.getSource()); return 1; }))
            .then(ClientCommands.literal("add-camera-replay")
                .executes(ctx -> { runAddCameraReplay(ctx.getSource()); return 1; }))
        );
    }

    /**
     * Auto-creates a camera-style replay (actor flag cleared) in the most recent
     * film controller, with a single static keyframe set at the player's current
     * eye position + view angles. F8 can then cycle to it.
     */
    private static void runAddCameraReplay(FabricClientCommandSource src) {
        // The whole body sits inside a Throwable catch, so a failure in the film API becomes a
        // chat message instead of escaping the command.
        try {
            Minecraft mc = Minecraft.getInstance();
            // A missing player means there is no view to copy, so nothing is created.
            if (mc == null || mc.player == null) {
                sendChat(src, "§c[BBSTools] No player — can't read camera position.");
                return;
            }
            List<BaseFilmController> ctls = BBSModClient.getFilms().getControllers();
            if (ctls == null || ctls.isEmpty()) {
                sendChat(src, "§c[BBSTools] No active film — open a film first.");
                return;
            }
            // The last controller in the list is taken as the current film, the same choice
            // runEditorCamInspect makes.
            BaseFilmController fc = ctls.get(ctls.size() - 1);
            if (fc.film == null) {
                sendChat(src, "§c[BBSTools] Active film controller has no film loaded.");
                return;
            }
            // The replay is created before any transform is known, so every later early exit or
            // exception leaves this replay in the film.
            Replay r = fc.film.replays.addReplay();
            if (r == null) {
                sendChat(src, "§c[BBSTools] film.replays.addReplay returned null — BBS API might have changed.");
                return;
            }
            // Set camera transform from current player view.
            double px    = mc.player.getX();
            // Eye height is added so the camera sits at the player's eyes, not at their feet.
            double py    = mc.player.getY() + mc.player.getEyeHeight();
            double pz    = mc.player.getZ();
            float  pitch = mc.player.getXRot();
            // Yaw is shifted by 180 degrees with no wrap, so a player yaw of 90 is stored as 270
            // and a yaw of 200 as 380.
            float  yaw   = mc.player.getYRot() + 180.0F;
            // Seed one keyframe at tick 0 so the track holds the current view.
            r.keyframes.x.insert(0f, px);
            r.keyframes.y.insert(0f, py);
            r.keyframes.z.insert(0f, pz);
            r.keyframes.pitch.insert(0f, (double) pitch);
            r.keyframes.yaw.insert(0f, (double) yaw);
            // Head and body yaw receive the same shifted yaw as the main yaw channel.
            r.keyframes.headYaw.insert(0f, (double) yaw);
            r.keyframes.bodyYaw.insert(0f, (double) yaw);
            // Mark camera-style (not an actor).
            r.actor.set(false);
            try {
                // Friendly label so the user can identify this camera in list.
                int nth = fc.film.replays.getList().size();
                r.label.set("camera_" + nth);
            } catch (Throwable ignored) {}
            // The name shown comes from getName, so it reflects whatever the label step left
            // behind.
            sendChat(src, "§a[BBSTools] §fCamera-replay '§e" + r.getName()
                + "§f' created at your current view.");
            sendChat(src, "§7Press §fF8§7 to cycle to it. Edit its keyframes in "
                + "the replay sidebar to move/animate the camera.");
        } catch (Throwable t) {
            // The Throwable's string form carries its class name and message into chat.
            sendChat(src, "§c[BBSTools] add-camera-replay failed: " + t);
        }
    }

    /**
     * Prints the active editor-cam state plus all replays in the current
     * film, each tagged as actor or camera. Used to confirm what the F8
     * cycle hotkey will go through.
     */
    private static void runEditorCamInspect(FabricClientCommandSource src) {
        // Reads editor-cam state through EditorCamHandler's static getters before touching any
        // film.
        boolean active = EditorCamHandler.isActive();
        int cycleIdx = EditorCamHandler.getCycleIndex();
        EditorCamController ctrl = EditorCamHandler.getController();
        // With no controller the active replay stays null and its line is skipped below.
        Replay activeReplay = ctrl == null ? null : ctrl.getReplay();

        sendChat(src, "§e=== Editor-cam state ===");
        sendChat(src, "§7active = §f" + (active ? "§ayes" : "§cno (player view)"));
        sendChat(src, "§7cycleIndex = §f" + cycleIdx);
        if (activeReplay != null) {
            String name;
            // The name lookup is guarded on its own so a failing getter prints "(?)" instead of
            // aborting the whole listing.
            try { name = activeReplay.getName(); } catch (Throwable t) { name = "(?)"; }
            sendChat(src, "§7activeReplay = §a" + (name == null || name.isEmpty() ? "(unnamed)" : name));
        }

        // Enumerate replays in current film — F8 only goes through camera-style ones.
        try {
            List<BaseFilmController> ctls = BBSModClient.getFilms().getControllers();
            if (ctls == null || ctls.isEmpty()) {
                sendChat(src, "§c(no film controllers active)");
            } else {
                // Same last-controller choice as add-camera-replay.
                BaseFilmController fc = ctls.get(ctls.size() - 1);
                if (fc.film == null) {
                    sendChat(src, "§c(no film loaded in latest controller)");
                } else {
                    List<Replay> replays = fc.film.replays.getList();
                    sendChat(src, "§7replays in current film = §f" + replays.size());
                    // The index advances only for non-null replays, so for a list [A, null, B] the
                    // entry B is printed as [1].
                    int i = 0;
                    for (Replay r : replays) {
                        if (r == null) continue;
                        String nm;
                        try { nm = r.getName(); } catch (Throwable t) { nm = "(?)"; }
                        // If reading the flag or form throws, isActor stays false and the replay
                        // is listed as a camera.
                        boolean isActor = false;
                        try {
                            // Boolean.TRUE.equals treats a null flag as false; a set form alone is
                            // enough to count as an actor.
                            isActor = Boolean.TRUE.equals(r.actor.get())
                                || (r.form != null && r.form.get() != null);
                        } catch (Throwable ignored) {}
                        String tag = isActor ? "§7[actor]" : "§a[camera]";
                        sendChat(src, "  §7[" + i + "] " + tag + " §f"
                            + (nm == null || nm.isEmpty() ? "(unnamed)" : nm));
                        i++;
                    }
                }
            }
        } catch (Throwable t) {
            sendChat(src, "§cReplay enumeration failed: " + t);
        }
        // The hint prints even when enumeration failed or no film was found.
        sendChat(src, "§7Hint: §fF8 §7cycles cameras, §fShift+F8 §7cycles all replays");
    }

    // ── /bbstools fracture-help ────────────────────────────────────────────────

    private static void runHelp(FabricClientCommandSource src) {
        // Prints fixed text only and reads no state; each call is one chat line, and empty strings
        // give blank spacer lines.
        sendChat(src, "§e=== BBSTools Fracture Help ===");
        sendChat(src, "§7Three action clip types are available for cinematic destruction:");
        sendChat(src, "");
        sendChat(src, "§e§l1) bbs:model_fracture§r §7— shatter a BBS actor's BOBJ model");
        sendChat(src, "§7Trigger modes: manual, on_collision, on_velocity_drop");
        sendChat(src, "§7Key fields: pieces per bone (1–30), joint stiffness (ragdoll mode 0–1),");
        sendChat(src, "§7  slow motion (0.05–3.0), block shatter, impact propagation, camera shake,");
        sendChat(src, "§7  destroy blocks (singleplayer), force jitter, lifetime, gravity, damping");
        sendChat(src, "");
        sendChat(src, "§e§l2) bbs:physics_block_destruction§r §7— destroy a region of MC blocks");
        sendChat(src, "§7Mark Min/Max corners + impact point via 'Set from looked-at' buttons.");
        sendChat(src, "§7Force fields: scatter force (0–10), upward force, direction X/Y/Z,");
        sendChat(src, "§7  scatter jitter, gravity bias. Wave: speed, max radius, chunks per block.");
        sendChat(src, "§7Use cases: tree splinters, ground katapult, directional wall blast.");
        sendChat(src, "");
        sendChat(src, "§e§l3) bbs:model_ragdoll_proxy§r §7— PhysicsMod entity-proxy ragdoll");
        sendChat(src, "§7Spawns invisible villager → killed → BBS actor inherits ragdoll motion.");
        sendChat(src, "§7Bone aliases: head/body/arm_left/arm_right/leg_left/leg_right.");
        sendChat(src, "§7Singleplayer only. Pair with model_fracture for hybrid effect.");
        sendChat(src, "");
        sendChat(src, "§e§lGravity-gun controls§r");
        sendChat(src, "§7  §fG§7 — grab fracture body within 16 blocks of crosshair");
        sendChat(src, "§7  §fG§7 + scroll wheel — pull body closer / push away (1.5–16m)");
        sendChat(src, "§7  Release §fG§7 — throw forward at 2.5 blocks/tick");
        sendChat(src, "");
        sendChat(src, "§e§lEditor camera (F8)§r");
        sendChat(src, "§7  §fF8§7 — cycle through camera-style replays in current film");
        sendChat(src, "§7  §fShift+F8§7 — cycle through ALL replays (incl. actors)");
        sendChat(src, "§7  Use a tracker clip on the chosen replay to follow a moving target.");
        sendChat(src, "");
        sendChat(src, "§e§lCommands§r");
        sendChat(src, "§7  §f/bbstools fracture-debug§7 — live state + counts");
        sendChat(src, "§7  §f/bbstools fracture-clear§7 — kill all fractures + restore blocks");
        sendChat(src, "§7  §f/bbstools fracture-restore-blocks§7 — restore destroyed blocks only");
        sendChat(src, "§7  §f/bbstools fracture-test§7 — sanity-spawn a stone debris cube");
        sendChat(src, "§7  §f/bbstools editorcam§7 — list replays + active F8 cycle state");
        sendChat(src, "§7  §f/bbstools debug-everything§7 — full subsystem dump (fracture / physics / settings)");
        sendChat(src, "§7  §f/bbstools verbose-chat on|off§7 — toggle per-fire chat diagnostics");
        sendChat(src, "");
        sendChat(src, "§7See §fFRACTURE_PRESETS.md§7 in the BBSTools repo for 16 ready-to-copy recipes.");
    }

    // ── /bbstools fracture-debug ───────────────────────────────────────────────

    private static void runDebug(FabricClientCommandSource src) {
        // Only reads counts and flags from each subsystem; nothing is changed, so it can be run at
        // any time.
        sendChat(src, "§e=== BBSTools Fracture Debug ===");
        // When the bridge is unavailable the reason shown is a missing PhysicsMod.
        sendChat(src, "§7Bridge available: "
            + (FracturePhysicsBridge.isAvailable() ? "§ayes" : "§cno (PhysicsMod missing)"));
        sendChat(src, "§7PhysicsMod smoke available: "
            + (FracturePhysicsBridge.isSmokeAvailable() ? "§ayes" : "§cno"));
        sendChat(src, "§7Live PhysicsMod bodies: §f" + FracturePhysicsBridge.liveBodyCount());
        sendChat(src, "§7Phase-B bone bodies: §f" + BonePhysicsSimulator.activeBodyCount());
        sendChat(src, "§7Active fractures (actors): §f" + FractureRegistry.activeFractureCount());
        sendChat(src, "§7Hidden bones (Phase-A legacy): §f" + FracturedBoneRegistry.activeActorCount());
        sendChat(src, "§7Active CollisionWatcher: §f" + CollisionWatcher.activeWatcherCount());
        sendChat(src, "§7Active VelocityDropWatcher: §f" + VelocityDropWatcher.activeWatcherCount());
        sendChat(src, "§7Active block-shatter waves: §f" + BlockShatterPropagator.activeEventCount());
        sendChat(src, "§7Snapshotted blocks: §f" + BlockSnapshotRegistry.snapshotCount());
        sendChat(src, "§7Gravity-gun holding: "
            + (GravityGunHandler.isHolding() ? "§ayes" : "§7no"));
        sendChat(src, "§7PhysicsMod ragdolls (grabbable): §f" + PhysicsRagdollRegistry.size());
    }

    // ── /bbstools fracture-test ────────────────────────────────────────────────

    private static void runTest(FabricClientCommandSource src) {
        // Reports availability first and stops before any player lookup if the bridge is down.
        boolean available = FracturePhysicsBridge.isAvailable();
        sendChat(src, available
            ? "§aFracturePhysicsBridge initialised — attempting spawn"
            : "§cFracturePhysicsBridge unavailable. Check log for init failure reason.");
        if (!available) return;

        Minecraft mc = Minecraft.getInstance();
        // A player entity exists only inside a world, and its position anchors both spawns.
        if (mc.player == null) {
            sendChat(src, "§cNo player entity — run inside a world");
            return;
        }

        // Spawns are placed relative to eye level, not the player's feet.
        double px = mc.player.getX();
        double py = mc.player.getY() + mc.player.getEyeHeight();
        double pz = mc.player.getZ();

        // Unit cube corners, used as the hull for the convex spawn.
        Vector3f[] cube = {
            new Vector3f(-0.5f, -0.5f, -0.5f), new Vector3f(+0.5f, -0.5f, -0.5f),
            new Vector3f(-0.5f, +0.5f, -0.5f), new Vector3f(+0.5f, +0.5f, -0.5f),
            new Vector3f(-0.5f, -0.5f, +0.5f), new Vector3f(+0.5f, -0.5f, +0.5f),
            new Vector3f(-0.5f, +0.5f, +0.5f), new Vector3f(+0.5f, +0.5f, +0.5f),
        };
        // The convex body starts moving straight up at 0.6 along Y with no horizontal component.
        Vector3f initialVelocity = new Vector3f(0.0f, +0.6f, 0.0f);

        // The box spawns two blocks above eye level and the convex one block above. For a player
        // standing at y 64 with eye height 1.62, eye level is 65.62, the box sits at 67.62 and the
        // convex at 66.62, reported as 67 and 66 because the int cast truncates.
        Object boxHandle = FracturePhysicsBridge.spawnSimpleBox(px, py + 2.0, pz);
        if (boxHandle == null) {
            sendChat(src, "§cspawnSimpleBox returned null — base render path broken");
        } else {
            sendChat(src, "§aSimple stone-box spawned at ("
                + (int) px + ", " + (int)(py + 2.0) + ", " + (int) pz + ")");
        }

        // The eight cube corners serve as the hull, and the identity quaternion spawns it
        // unrotated.
        Object convexHandle = FracturePhysicsBridge.spawnConvex(
            cube, px, py + 1.0, pz,
            new Quaternionf(), initialVelocity);
        // A null handle is taken as a failed spawn; the box result has no effect on whether this
        // spawn is attempted.
        if (convexHandle == null) {
            sendChat(src, "§cspawnConvex returned null — check log for spawnConvex failure");
        } else {
            sendChat(src, "§aConvex hull spawned at ("
                + (int) px + ", " + (int)(py + 1.0) + ", " + (int) pz + ")");
        }

        // The count is read after both attempts, so it covers every body the bridge tracks, not
        // just these two.
        sendChat(src, "§7Live bodies: " + FracturePhysicsBridge.liveBodyCount());
    }

    /**
     * Messages go out as literal components, so the § codes inside them act as vanilla colour and
     * format codes.
     */
    private static void sendChat(FabricClientCommandSource src, String msg) {
        src.sendFeedback(Component.literal(msg));
    }
}
