/*
 * Transparent overlay on the film preview that places a new timer cue with two clicks, and owns
 * the UITimerCuePanel that it registers in the sidebar as "Timers". begin arms placement by
 * recording the film in placing and the cursor tick. The first left click in the viewport casts a
 * ray to a block surface and stores START, and the second hands both points to inspector.createAt,
 * then disarms and opens the inspector. Right click, Escape, a film change, recording or an active
 * modal transform disarm it. render also watches the replay editor and selects the cue whose START
 * or END replay is open.
 */
package braridor.bbs_mod.ui.film.markers;

import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.markers.TimerCue;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.UIFilmPreview;
import braridor.bbs_mod.ui.film.UISeitenleiste;
import braridor.bbs_mod.ui.film.replays.FilmGizmoDrag;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.utils.UIText;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.utils.RayTracing;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class UITimerPlacement extends UIElement
{
    private final UIFilmPanel panel;
    private final UIFilmPreview preview;
    private final UITimerCuePanel inspector;
    public final UIButton create;
    private final UIText hint;

    private Film placing;
    private Point start;
    private int startTick;
    private String lastReplay = "";
    private Film lastFilm;

    private UITimerPlacement(UIFilmPreview preview, UIFilmPanel panel)
    {
        this.panel = panel;
        this.preview = preview;
        this.inspector = new UITimerCuePanel(panel);
        this.create = new UIButton(IKey.raw("+ 3D Timer"), (b) ->
        {
            if (this.placing == null)
            {
                this.begin();
            }
            else
            {
                this.cancel();
            }
        });
        this.create.tooltip(IKey.raw("Click START and END on the scene. Escape cancels without changing the film."));
        // Anchored 148 px from the overlay's right edge, near the top.
        this.create.relative(this).x(1F, -148).y(5).w(120).h(20);
        this.hint = new UIText();
        this.hint.relative(this).x(40).y(34).w(1F, -80);
        this.hint.setVisible(false);
        // The overlay covers the whole preview so it can catch clicks anywhere in the viewport.
        this.relative(preview).x(0).y(0).w(1F).h(1F);
        this.add(this.create, this.hint);

        // showInspector opens the sidebar by this same "Timers" name.
        UISeitenleiste.anmelden("Timers", () -> this.inspector);
    }

    public static void install(UIFilmPreview preview, UIFilmPanel panel)
    {
        preview.add(new UITimerPlacement(preview, panel));
    }

    public static UITimerPlacement find(UIFilmPanel panel)
    {
        // Returns the first overlay among the preview's children, and throws only if none was
        // installed.
        for (UITimerPlacement tool : panel.preview.getChildren(UITimerPlacement.class))
        {
            return tool;
        }

        throw new IllegalStateException("The film viewport has no 3D timer tool");
    }

    public void begin()
    {
        // These checks throw instead of returning quietly. render disables the create button under
        // the same conditions, but UITimerCuePanel.createCue calls begin directly.
        if (this.panel.getData() == null || this.panel.getController().isRecording() || this.panel.recorder.isRecording())
        {
            throw new IllegalStateException("Stop recording before placing a timer");
        }

        if (FilmGizmoDrag.isModalTransformActive(this.panel))
        {
            throw new IllegalStateException("Finish or cancel the transform before placing a timer");
        }

        // Pausing keeps the cursor still, so startTick matches what the user sees.
        if (this.panel.isRunning())
        {
            this.panel.togglePlayback();
        }

        // Dropping focus keeps a focused widget, such as the name textbox, from taking input while
        // placing.
        this.getContext().unfocus();

        this.placing = this.panel.getData();
        // The cue's tick is taken here, at begin, not at either click.
        this.startTick = this.panel.getCursor();
        this.start = null;
        this.create.label = IKey.raw("Cancel timer");
        this.hint.text("Click START on a surface. Then click END. Escape cancels.");
        this.hint.setVisible(true);
    }

    public void cancel()
    {
        this.placing = null;
        this.start = null;
        this.hint.setVisible(false);
        this.create.label = IKey.raw("+ 3D Timer");
    }

    private void showInspector()
    {
        for (UISeitenleiste sidebar : this.preview.getChildren(UISeitenleiste.class))
        {
            sidebar.show("Timers");

            return;
        }

        throw new IllegalStateException("The film viewport has no marker inspector");
    }

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        Area viewport = this.preview.getViewport();

        // Returning false while disarmed, or outside the viewport, leaves the click to other
        // elements.
        if (this.placing == null || !viewport.isInside(context))
        {
            return false;
        }

        // If the film changed, there is no world, recording started or a modal transform is
        // active, placement is dropped. The click is still consumed.
        if (this.placing != this.panel.getData() || Minecraft.getInstance().level == null
            || this.panel.getController().isRecording() || this.panel.recorder.isRecording()
            || FilmGizmoDrag.isModalTransformActive(this.panel))
        {
            this.cancel();

            return true;
        }

        // Clicks on the sidebars or the tool strip pass through, so those stay usable while
        // placing.
        for (UISeitenleiste sidebar : this.preview.getChildren(UISeitenleiste.class))
        {
            if (sidebar.area.isInside(context))
            {
                return false;
            }
        }

        if (this.preview.werkzeuge.area.isInside(context))
        {
            return false;
        }

        if (context.mouseButton == 1)
        {
            this.cancel();

            return true;
        }

        if (context.mouseButton != 0)
        {
            return false;
        }

        Camera camera = this.panel.getCamera();
        Vector3f offset = new Vector3f();
        // getMouseRay returns the direction and fills offset, which is added to the camera
        // position to give the ray origin.
        Vector3f direction = camera.getMouseRay(context.mouseX, context.mouseY,
            viewport.x, viewport.y, viewport.w, viewport.h, offset);
        Vec3 origin = RayTracing.fromVector3d(camera.position).add(offset.x, offset.y, offset.z);
        BlockHitResult hit = RayTracing.rayTrace(Minecraft.getInstance().level, origin, RayTracing.fromVector3f(direction), 64D);

        // A miss keeps placement armed and any START already placed.
        if (hit.getType() == HitResult.Type.MISS)
        {
            this.hint.text("No surface at the cursor within 64 blocks. Click a visible surface, or Escape to cancel.");
            return true;
        }

        /* Nudge the point slightly off the hit face so it doesn't sit inside the block */
        Vec3 point = hit.getLocation().add(hit.getDirection().getStepX() * 0.02D, hit.getDirection().getStepY() * 0.02D, hit.getDirection().getStepZ() * 0.02D);

        if (this.start == null)
        {
            this.start = new Point(point.x, point.y, point.z);
            this.hint.text("START placed. Click END. Times can be set from the playhead afterwards.");
        }
        else
        {
            // The cue is created at the tick recorded in begin, with the stored START and this
            // click as END.
            this.inspector.createAt(this.startTick, this.start, new Point(point.x, point.y, point.z));
            this.cancel();
            this.showInspector();
        }

        return true;
    }

    @Override
    protected boolean subKeyPressed(UIContext context)
    {
        if (this.placing != null && context.isPressed(GLFW.GLFW_KEY_ESCAPE))
        {
            this.cancel();

            return true;
        }

        return false;
    }

    @Override
    public void render(UIContext context)
    {
        // Checked every frame so switching films disarms placement even without a click.
        if (this.placing != null && this.placing != this.panel.getData()) this.cancel();

        this.create.setEnabled(this.panel.getData() != null && !this.panel.getController().isRecording()
            && !this.panel.recorder.isRecording() && !FilmGizmoDrag.isModalTransformActive(this.panel));

        // Forgetting the last replay on a film change lets a replay with the same UUID in the new
        // film trigger selection again.
        if (this.lastFilm != this.panel.getData())
        {
            this.lastFilm = this.panel.getData();
            this.lastReplay = "";
        }

        Replay replay = this.panel.replayEditor.getReplay();
        String uuid = replay == null ? "" : replay.uuid.get();

        // Acting only when the open replay changes lets the user pick another cue without being
        // pulled back on every frame.
        if (!uuid.equals(this.lastReplay))
        {
            this.lastReplay = uuid;

            if (replay != null && this.panel.getData() != null)
            {
                for (TimerCue cue : this.panel.getData().timerCues.getList())
                {
                    if (uuid.equals(cue.startReplay.get()) || uuid.equals(cue.endReplay.get()))
                    {
                        this.inspector.selectCue(cue.uuid.get());
                        this.showInspector();

                        // Stops at the first cue that uses this replay as either endpoint.
                        break;
                    }
                }
            }
        }

        super.render(context);
    }
}
