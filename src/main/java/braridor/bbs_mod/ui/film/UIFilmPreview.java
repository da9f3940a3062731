package braridor.bbs_mod.ui.film;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.camera.clips.misc.AudioClip;
import braridor.bbs_mod.camera.controller.ICameraController;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.controller.UIFilmController;
import braridor.bbs_mod.ui.film.markers.UITimerPlacement;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.IUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.buttons.UIIcon;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.icons.Icons;

import net.minecraft.client.Minecraft;

/**
 * The viewport of the film panel: the header along the top, below it the view of the world from
 * the panel's camera (placed each frame by the film controller's point of view), with the tool
 * bar at its left, the HUD beside the tool bar and the sidebar of tools at its right. The tool
 * bar's buttons click the icons here.
 */
public class UIFilmPreview extends UIElement
{
    /** Height of the header. */
    public static final int HEADER = 30;
    /** Gap between the viewport's edge and the tool bar or HUD. */
    public static final int MARGIN = 7;

    private static final String[] POV_NAMES = {"Camera", "Free", "Orbit", "First person", "Third person back", "Third person front"};

    public final UIFilmPanel panel;

    public final UIViewportHeaderNano header;
    public final UIWerkzeugleisteNano werkzeuge;
    public final UIViewportHudNano hud;
    public final UISeitenleiste seitenleiste;

    public final UIIcon control;
    public final UIIcon flight;
    public final UIIcon teleport;
    public final UIIcon perspective;
    public final UIIcon onionSkin;
    public final UIIcon motionPath;
    public final UIIcon recordReplay;
    public final UIIcon recordVideo;

    /** Puts the game's camera where the panel's camera is while the film panel is open. */
    public final ICameraController cameraController = new ICameraController()
    {
        @Override
        public void setup(Camera camera, float transition)
        {
            camera.copy(UIFilmPreview.this.panel.getCamera());
        }

        @Override
        public int getPriority()
        {
            return 100;
        }
    };

    private final Area viewport = new Area();
    /** The element over the viewport that holds the tool bar and the HUD. */
    private final UIElement view = new UIElement();
    /** The film's audio clips whose wave form is drawn over the view. */
    private final List<AudioClip> audioClips = new ArrayList<>();
    /** Whether the flying camera is being turned, and the mouse at the last turn. */
    private boolean dragging;
    private int dragX;
    private int dragY;

    public UIFilmPreview(UIFilmPanel panel)
    {
        this.panel = panel;

        UIFilmController controller = panel.getController();

        this.control = new UIIcon(Icons.POSE, (b) -> controller.toggleControl());
        this.flight = new UIIcon(Icons.MOVE_TO, (b) -> panel.setFlight(!panel.isFlying()));
        this.teleport = new UIIcon(Icons.ARROW_RIGHT, (b) -> this.teleportToCamera());
        this.perspective = new UIIcon(Icons.CAMERA, (b) -> controller.cyclePov(1));
        this.onionSkin = new UIIcon(Icons.DUPE, (b) -> controller.getOnionSkin().enabled.toggle());
        this.motionPath = new UIIcon(Icons.GRAPH, (b) -> controller.getMotionPath().enabled.toggle());
        this.recordReplay = new UIIcon(Icons.SPHERE, (b) -> controller.pickRecording());
        this.recordVideo = new UIIcon(Icons.FILM, (b) -> this.recordVideo());

        this.perspective.context((menu) ->
        {
            for (int i = 0; i < POV_NAMES.length; i++)
            {
                int mode = i;

                menu.action(mode == controller.getPovMode() ? Icons.CHECKMARK : Icons.CAMERA, IKey.raw(POV_NAMES[i]), () -> controller.setPov(mode));
            }
        });

        this.header = new UIViewportHeaderNano(this);
        this.werkzeuge = new UIWerkzeugleisteNano(this);
        this.hud = new UIViewportHudNano(this);
        this.seitenleiste = new UISeitenleiste();

        this.header.relative(this).w(1F).h(HEADER);
        this.view.relative(this).y(HEADER).w(1F).h(1F, -HEADER);
        this.werkzeuge.relative(this.view).x(MARGIN).y(MARGIN);
        this.hud.relative(this.view).y(MARGIN).h(HEADER);
        this.seitenleiste.relative(this).y(HEADER).h(1F, -HEADER);

        for (UIIcon icon : new UIIcon[] {this.control, this.flight, this.teleport, this.perspective, this.onionSkin, this.motionPath, this.recordReplay, this.recordVideo})
        {
            icon.setVisible(false);
            this.add(icon);
        }

        /* Behind the tool bar and the HUD, over the whole viewport: its keys fire while the preview shows */
        controller.full(this.view);
        this.view.add(controller);
        this.view.add(this.werkzeuge, this.hud);
        this.add(this.header, this.view, this.seitenleiste);
        UITimerPlacement.install(this, panel);
    }

    /** The part of the preview that shows the world (below the header). */
    public Area getViewport()
    {
        this.viewport.set(this.area.x, this.area.y + HEADER, this.area.w, Math.max(0, this.area.h - HEADER));

        return this.viewport;
    }

    /** Moves the player to the panel's camera. */
    private void teleportToCamera()
    {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = this.panel.getCamera();

        if (minecraft.player != null)
        {
            minecraft.player.snapTo(camera.position.x, camera.position.y, camera.position.z,
                (float) Math.toDegrees(camera.rotation.y), (float) Math.toDegrees(camera.rotation.x));
        }
    }

    /** Starts the video export of the film, or stops the running one. */
    private void recordVideo()
    {
        UIFilmRecorder recorder = this.panel.recorder;

        if (recorder.isRecording())
        {
            recorder.stopRecording(false);

            return;
        }

        if (this.panel.checkShowNoCamera())
        {
            return;
        }

        UIFilmPanel.applyExportSizeToBBS();
        recorder.startRecording(this.panel.getData().camera.calculateDuration(), BBSRendering.getTexture().id,
            BBSRendering.getVideoWidth(), BBSRendering.getVideoHeight());
    }

    /**
     * The tool bar and the HUD size themselves after their children were placed (the tool bar by
     * its columns, which fit the viewport's height; the HUD beside the tool bar): their drawing
     * surfaces are placed again.
     */
    @Override
    public void afterResizeApplied()
    {
        super.afterResizeApplied();

        for (UIElement element : new UIElement[] {this.werkzeuge, this.hud})
        {
            for (IUIElement child : element.getChildren())
            {
                child.resize();
            }
        }
    }

    @Override
    public void render(UIContext context)
    {
        if (!BBSModClient.getCameraController().has(this.cameraController))
        {
            BBSModClient.getCameraController().add(this.cameraController);
        }

        if (this.panel.isFlying())
        {
            this.turnFlight(context);
            this.panel.flightPosition.apply(this.panel.getCamera());
        }
        else
        {
            this.panel.getController().setupCamera(this.panel.getCamera(), context.getTransition());
        }

        this.panel.flightRecorder.update();

        if (this.panel.getData() != null)
        {
            KameraRahmen.zeichnen(this.panel, context, this.getViewport());
            ViewportWellenform.zeichnen(this.panel, this.audioClips, context, this.getViewport());
        }

        super.render(context);
    }

    /** While flying, dragging in the view turns the flying camera (half a degree per pixel). */
    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        if (this.panel.isFlying() && context.mouseButton == 0 && this.view.area.isInside(context))
        {
            this.dragX = context.mouseX;
            this.dragY = context.mouseY;
            this.dragging = true;

            return true;
        }

        return super.subMouseClicked(context);
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        this.dragging = false;

        return super.subMouseReleased(context);
    }

    private void turnFlight(UIContext context)
    {
        if (this.dragging)
        {
            this.panel.dashboard.orbit.turn((context.mouseX - this.dragX) * 0.5F, (context.mouseY - this.dragY) * 0.5F);
            this.dragX = context.mouseX;
            this.dragY = context.mouseY;
        }
    }
}
