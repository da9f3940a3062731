/*
 * Registers the /bbstools campreview client command tree and maps each subcommand onto
 * CameraPreviewRegistry or onto fields of a CameraPreview. Previews are looked up by name,
 * case-insensitively, through findByName. Every handler reports its outcome to the command source
 * as chat feedback. The track subcommand takes its replay from the film of the last registered
 * film controller, so a film must be loaded before tracking works. untrack goes through the same
 * handler as track, using a negative index.
 */
package com.norraria.bbstools.client.campreview;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Legacy {@code /bbstools campreview ...} client commands.
 */
@Deprecated
public final class CameraPreviewCommands {

    private CameraPreviewCommands() {}

    public static void register() {
        // Every executes lambda returns 1, so Brigadier counts the command as successful even when
        // the handler only reports an error. Names for add and remove are greedy and may contain
        // spaces. The other name arguments are single words unless quoted.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) ->
                dispatcher.register(ClientCommands.literal("bbstools")
                        .then(ClientCommands.literal("campreview")
                                .then(ClientCommands.literal("add")
                                        .executes(ctx -> { runAdd(ctx.getSource(), "Camera"); return 1; })
                                        .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // Without a name argument, add uses the default name
                                                    // "Camera".
                                                    runAdd(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("clear")
                                        .executes(ctx -> { runClear(ctx.getSource()); return 1; }))
                                .then(ClientCommands.literal("list")
                                        .executes(ctx -> { runList(ctx.getSource()); return 1; }))
                                .then(ClientCommands.literal("layout")
                                        .executes(ctx -> { runLayout(ctx.getSource()); return 1; }))
                                .then(ClientCommands.literal("track")
                                        .then(ClientCommands.argument("camName", StringArgumentType.string())
                                                .then(ClientCommands.argument("replayIndex", IntegerArgumentType.integer(0))
                                                        .executes(ctx -> {
                                                            runTrack(ctx.getSource(),
                                                                    StringArgumentType.getString(ctx, "camName"),
                                                                    IntegerArgumentType.getInteger(ctx, "replayIndex"));
                                                            return 1;
                                                        }))))
                                .then(ClientCommands.literal("untrack")
                                        .then(ClientCommands.argument("camName", StringArgumentType.string())
                                                .executes(ctx -> {
                                                    // The index -1 cannot come from the track argument,
                                                    // which has a minimum of 0. It sends runTrack into
                                                    // its untrack branch.
                                                    runTrack(ctx.getSource(),
                                                            StringArgumentType.getString(ctx, "camName"),
                                                            -1);
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("res")
                                        .then(ClientCommands.argument("camName", StringArgumentType.string())
                                                .executes(ctx -> {
                                                    runRes(ctx.getSource(), StringArgumentType.getString(ctx, "camName"));
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("offset")
                                        .then(ClientCommands.argument("camName", StringArgumentType.string())
                                                .then(ClientCommands.argument("x", DoubleArgumentType.doubleArg())
                                                        .then(ClientCommands.argument("y", DoubleArgumentType.doubleArg())
                                                                .then(ClientCommands.argument("z", DoubleArgumentType.doubleArg())
                                                                        .executes(ctx -> {
                                                                            runOffset(ctx.getSource(),
                                                                                    StringArgumentType.getString(ctx, "camName"),
                                                                                    DoubleArgumentType.getDouble(ctx, "x"),
                                                                                    DoubleArgumentType.getDouble(ctx, "y"),
                                                                                    DoubleArgumentType.getDouble(ctx, "z"));
                                                                            return 1;
                                                                        }))))))
                                .then(ClientCommands.literal("angle")
                                        .then(ClientCommands.argument("camName", StringArgumentType.string())
                                                .then(ClientCommands.argument("yaw", DoubleArgumentType.doubleArg())
                                                        .then(ClientCommands.argument("pitch", DoubleArgumentType.doubleArg())
                                                                .executes(ctx -> {
                                                                    runAngle(ctx.getSource(),
                                                                            StringArgumentType.getString(ctx, "camName"),
                                                                            DoubleArgumentType.getDouble(ctx, "yaw"),
                                                                            DoubleArgumentType.getDouble(ctx, "pitch"));
                                                                    return 1;
                                                                })))))
                                .then(ClientCommands.literal("remove")
                                        .then(ClientCommands.argument("camName", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    runRemove(ctx.getSource(), StringArgumentType.getString(ctx, "camName"));
                                                    return 1;
                                                }))))));
    }

    /**
     * Returns the first preview whose name matches ignoring case, or null. With duplicate names,
     * only the first in registry order can be reached.
     */
    private static CameraPreview findByName(String name) {
        for (CameraPreview p : CameraPreviewRegistry.list()) {
            if (p.name.equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /**
     * The reported position is read back from the preview that addAtPlayer returns.
     */
    private static void runAdd(FabricClientCommandSource src, String name) {
        CameraPreview p = CameraPreviewRegistry.addAtPlayer(name);
        src.sendFeedback(Component.literal(String.format(
                "§a[BBSTools] §fCamera preview '%s' added at (%.1f, %.1f, %.1f). Open dashboard.",
                p.name, p.posX, p.posY, p.posZ)));
    }

    private static void runClear(FabricClientCommandSource src) {
        // The count is taken before clearing; afterwards the list would be empty.
        int n = CameraPreviewRegistry.list().size();
        CameraPreviewRegistry.clear();
        src.sendFeedback(Component.literal("§a[BBSTools] §fCleared " + n + " camera preview(s)."));
    }

    private static void runList(FabricClientCommandSource src) {
        List<CameraPreview> list = CameraPreviewRegistry.list();
        src.sendFeedback(Component.literal("§a[BBSTools] §f" + list.size() + " camera preview(s):"));
        for (CameraPreview p : list) {
            src.sendFeedback(Component.literal(String.format(
                    "§7  - %s mode=%s pos=(%.1f, %.1f, %.1f) window=(%d,%d %dx%d) fb=%dx%d",
                    p.name, p.mode, p.posX, p.posY, p.posZ,
                    p.windowX, p.windowY, p.windowW, p.windowH, p.fbWidth, p.fbHeight)));
        }
    }

    private static void runLayout(FabricClientCommandSource src) {
        Minecraft mc = Minecraft.getInstance();
        // Returns with no feedback when there is no window.
        if (mc == null || mc.getWindow() == null) return;
        // GUI-scaled sizes are passed, so the layout is in the same scaled units as the window
        // fields of the previews.
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        CameraPreviewRegistry.autoLayout(w, h);
        src.sendFeedback(Component.literal(
                "§a[BBSTools] §fAuto-layout applied (" + CameraPreviewRegistry.list().size() + " windows)"));
    }

    private static void runTrack(FabricClientCommandSource src, String camName, int replayIndex) {
        CameraPreview p = findByName(camName);
        if (p == null) {
            src.sendFeedback(Component.literal("§c[BBSTools] No preview named '" + camName + "'"));
            return;
        }
        // The negative-index branch clears tracking by passing a null replay.
        if (replayIndex < 0) {
            CameraPreviewRegistry.setTracker(p, null);
            src.sendFeedback(Component.literal(
                    "§a[BBSTools] §f'" + camName + "' untracked → manual mode"));
            return;
        }
        // Resolve the replay from the film of the last film controller.
        Film film = null;
        try {
            // The last controller in the list supplies the film. Any exception during lookup
            // leaves film null, which is reported as the same error as a missing film.
            List<BaseFilmController> ctls = BBSModClient.getFilms().getControllers();
            if (ctls != null && !ctls.isEmpty()) {
                film = ctls.get(ctls.size() - 1).film;
            }
        } catch (Throwable ignored) {}
        // replayIndex is at least 0 here, so only the upper bound needs checking. For example,
        // with 3 replays, indices 0 to 2 are accepted and 3 is rejected.
        if (film == null || film.replays == null || replayIndex >= film.replays.getList().size()) {
            src.sendFeedback(Component.literal(
                    "§c[BBSTools] No film loaded or replay index out of range"));
            return;
        }
        // A replay with a null name is reported as "(unnamed)".
        Replay r = film.replays.getList().get(replayIndex);
        CameraPreviewRegistry.setTracker(p, r);
        src.sendFeedback(Component.literal(
                "§a[BBSTools] §f'" + camName + "' now tracking replay #" + replayIndex +
                " '" + (r.getName() == null ? "(unnamed)" : r.getName()) + "'"));
    }

    private static void runRes(FabricClientCommandSource src, String camName) {
        CameraPreview p = findByName(camName);
        if (p == null) {
            src.sendFeedback(Component.literal("§c[BBSTools] No preview named '" + camName + "'"));
            return;
        }
        // The feedback reads fbWidth and fbHeight after cycleResolution, so it shows the new
        // resolution.
        CameraPreviewRegistry.cycleResolution(p);
        src.sendFeedback(Component.literal(
                "§a[BBSTools] §f'" + camName + "' resolution → " + p.fbWidth + "x" + p.fbHeight));
    }

    private static void runOffset(FabricClientCommandSource src, String camName, double x, double y, double z) {
        CameraPreview p = findByName(camName);
        if (p == null) {
            src.sendFeedback(Component.literal("§c[BBSTools] No preview named '" + camName + "'"));
            return;
        }
        // In TRACKER mode the values replace the offsets. In MANUAL mode they are added to the
        // position instead. For example, posX 10 with x 2 becomes 12, and repeating the command
        // gives 14.
        if (p.mode == CameraPreview.Mode.TRACKER) {
            p.trackOffsetX = (float) x;
            p.trackOffsetY = (float) y;
            p.trackOffsetZ = (float) z;
            src.sendFeedback(Component.literal(String.format(
                    "§a[BBSTools] §f'%s' tracker offset → (%.2f, %.2f, %.2f)", camName, x, y, z)));
        } else {
            // The position moves by the given amount, and the feedback shows both the change and
            // the resulting position.
            p.posX += x;
            p.posY += y;
            p.posZ += z;
            src.sendFeedback(Component.literal(String.format(
                    "§a[BBSTools] §f'%s' moved by (%.2f, %.2f, %.2f) → (%.1f, %.1f, %.1f)",
                    camName, x, y, z, p.posX, p.posY, p.posZ)));
        }
    }

    private static void runAngle(FabricClientCommandSource src, String camName, double yaw, double pitch) {
        CameraPreview p = findByName(camName);
        if (p == null) {
            src.sendFeedback(Component.literal("§c[BBSTools] No preview named '" + camName + "'"));
            return;
        }
        // In both modes the angles replace the current values rather than adding to them. In
        // TRACKER mode they go to the angle offsets, leaving yaw and pitch unchanged.
        if (p.mode == CameraPreview.Mode.TRACKER) {
            p.trackOffsetYaw = (float) yaw;
            p.trackOffsetPitch = (float) pitch;
            src.sendFeedback(Component.literal(String.format(
                    "§a[BBSTools] §f'%s' tracker angle offset → yaw=%.1f pitch=%.1f", camName, yaw, pitch)));
        } else {
            p.yaw = (float) yaw;
            p.pitch = (float) pitch;
            src.sendFeedback(Component.literal(String.format(
                    "§a[BBSTools] §f'%s' angle set → yaw=%.1f pitch=%.1f", camName, yaw, pitch)));
        }
    }

    private static void runRemove(FabricClientCommandSource src, String camName) {
        CameraPreview p = findByName(camName);
        if (p == null) {
            src.sendFeedback(Component.literal("§c[BBSTools] No preview named '" + camName + "'"));
            return;
        }
        // Removal goes by the preview's id, so only the instance findByName matched is removed,
        // even when another preview shares its name.
        CameraPreviewRegistry.remove(p.id);
        src.sendFeedback(Component.literal("§a[BBSTools] §fRemoved preview '" + camName + "'"));
    }
}
