/*
 * Draws two viewport overlays into the world frame, after the editor has drawn the film's actors.
 * The first is ghosts of the picked replay posed at ticks around the playhead and tinted by side.
 * The second is the position path of the picked or pinned replay, drawn as segments with a cross
 * on each position keyframe. zeichnen is the entry point, called from the controller's world
 * render. zwiebel reuses one cached ghost entity across frames, and pfad builds camera-relative
 * line geometry from interpolated keyframes.
 */
package braridor.bbs_mod.ui.film.controller;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.TreeSet;

import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.FilmControllerContext;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

/**
 * Zwiebelhaut und Bewegungspfad des Viewports: das gewaehlte Replay an Ticks um den Abspielkopf,
 * eingefaerbt (davor rot, danach gruen), und der Weg des gewaehlten (oder angehefteten) Replays
 * von seinem ersten bis zu seinem letzten Positions-Keyframe als Linien, mit einem Kreuz auf
 * jedem Keyframe. Beides geht mit den Darstellern in die Sammlung des Bildes.
 */
public final class ZwiebelUndPfad
{
    /** Geister auf jeder Seite des Abspielkopfs, und die Ticks zwischen ihnen. */
    public static final int GEISTER = 2;
    public static final int ABSTAND = 5;
    /** Toenung der Geister vor und nach dem Abspielkopf, und die Farbe des Pfads. */
    public static final int VORHER = 0x80FF5050;
    public static final int NACHHER = 0x8050FF50;
    public static final int PFAD = 0xFFFFC040;

    /** Der Darsteller, der fuer die Geister posiert wird. */
    private static IEntity geist;
    private static Replay geistReplay;

    private ZwiebelUndPfad()
    {}

    public static void zeichnen(UIFilmController controller, LevelRenderContext context)
    {
        Film film = controller.panel.getData();
        Replay replay = controller.panel.replayEditor.getReplay();

        if (film == null)
        {
            return;
        }

        if (controller.getOnionSkin().enabled.get() && replay != null && replay.form.get() != null)
        {
            zwiebel(controller, film, replay, context);
        }

        // A pinned replay takes the path over from the picked one; the contains check skips a
        // pinned replay that is no longer in this film.
        Replay pfad = controller.getMotionPath().pinned == null ? replay : controller.getMotionPath().pinned;

        if (controller.getMotionPath().enabled.get() && pfad != null && film.replays.getList().contains(pfad))
        {
            pfad(pfad, context);
        }
    }

    private static void zwiebel(UIFilmController controller, Film film, Replay replay, LevelRenderContext context)
    {
        // The ghost is rebuilt only when the picked replay changes or its form object is swapped;
        // on the first call geistReplay is null, so the check stops before reading geist.
        if (geistReplay != replay || geist.getForm() != replay.form.get())
        {
            geist = BaseFilmController.createEntity(replay);
            geistReplay = replay;
        }

        Form form = geist.getForm();
        int cursor = controller.panel.getCursor();
        Film.Beobachter beobachter = film.beobachter;

        /* Die Posen der Geister gelten nur fuer dieses Bild, sie sind keine Aenderung des Films */
        film.beobachter = null;

        try
        {
            // With the playhead at 100, the loop asks getTick for 90, 95, 105 and 110. Offset 0 is
            // skipped because the editor already draws the actor there, and a negative result
            // means no ghost for that offset.
            for (int i = -GEISTER; i <= GEISTER; i++)
            {
                int tick = replay.getTick(cursor + i * ABSTAND);

                if (i == 0 || tick < 0)
                {
                    continue;
                }

                replay.keyframes.apply(tick, geist);
                geist.setAge(tick);
                // Properties are reset before each apply, so a value set for one ghost's tick does
                // not carry over to the next.
                replay.properties.resetProperties(form);
                replay.properties.applyProperties(form, tick);

                FilmControllerContext geistContext = FilmControllerContext.instance
                    .setup(controller.getEntities(), geist, replay, context.levelState().cameraRenderState, context.poseStack(), context.submitNodeCollector(), 0F)
                    .relative(replay.relative.get());

                // Ghosts cast no shadow, show no name tag and take the before or after tint.
                geistContext.shadowRadius = 0F;
                geistContext.nameTag = "";
                geistContext.color = i < 0 ? VORHER : NACHHER;
                BaseFilmController.renderEntity(geistContext);
            }
        }
        finally
        {
            // The ghost shares the replay's form object, so its properties are reset here, even if
            // rendering throws, and the film's observer is put back.
            replay.properties.resetProperties(form);
            film.beobachter = beobachter;
        }
    }

    private static void pfad(Replay replay, LevelRenderContext context)
    {
        TreeSet<Integer> ticks = new TreeSet<>();

        for (KeyframeChannel<Double> channel : List.of(replay.keyframes.x, replay.keyframes.y, replay.keyframes.z))
        {
            for (Keyframe<Double> keyframe : channel.getKeyframes())
            {
                // The sorted set merges keyframes that x, y and z share at one tick, so each tick
                // gets a single cross.
                ticks.add((int) keyframe.getTick());
            }
        }

        // Fewer than two distinct ticks leave no span to draw.
        if (ticks.size() < 2)
        {
            return;
        }

        Vec3 camera = context.levelState().cameraRenderState.pos;

        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), RenderTypes.lines(), (pose, buffer) ->
        {
            // One camera-relative segment per tick from the first to the last keyframe follows the
            // interpolated curve; keyframes at 0 and 20 give 20 segments.
            for (int tick = ticks.first(); tick < ticks.last(); tick++)
            {
                linie(buffer, pose, camera, stelle(replay, tick), stelle(replay, tick + 1));
            }

            for (int tick : ticks)
            {
                Vec3 p = stelle(replay, tick);

                // Three strokes, each 0.2 blocks long, along x, y and z mark each keyframe.
                linie(buffer, pose, camera, p.add(-0.1D, 0D, 0D), p.add(0.1D, 0D, 0D));
                linie(buffer, pose, camera, p.add(0D, -0.1D, 0D), p.add(0D, 0.1D, 0D));
                linie(buffer, pose, camera, p.add(0D, 0D, -0.1D), p.add(0D, 0D, 0.1D));
            }
        });
    }

    private static Vec3 stelle(Replay replay, int tick)
    {
        return new Vec3(replay.keyframes.x.interpolate(tick, 0D), replay.keyframes.y.interpolate(tick, 0D), replay.keyframes.z.interpolate(tick, 0D));
    }

    private static void linie(VertexConsumer buffer, PoseStack.Pose pose, Vec3 camera, Vec3 from, Vec3 to)
    {
        // Segments shorter than 0.001 blocks, as where the actor stands still, are skipped because
        // they give no direction for the normal.
        if (from.distanceToSqr(to) < 1.0E-6D)
        {
            return;
        }

        // The lines render type takes the segment direction as each vertex's normal.
        Vec3 normal = to.subtract(from).normalize();

        buffer.addVertex(pose, (float) (from.x - camera.x), (float) (from.y - camera.y), (float) (from.z - camera.z)).setColor(PFAD).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z).setLineWidth(2F);
        buffer.addVertex(pose, (float) (to.x - camera.x), (float) (to.y - camera.y), (float) (to.z - camera.z)).setColor(PFAD).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z).setLineWidth(2F);
    }
}
