package braridor.bbs_mod.ui.film;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.actions.ActionState;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.camera.controller.RunnerCameraController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.Recorder;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.settings.values.ui.EditorLayoutNode;
import braridor.bbs_mod.ui.ContentType;
import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.dashboard.panels.UIAuswahlLeer;
import braridor.bbs_mod.ui.dashboard.panels.UIDashboardPanel;
import braridor.bbs_mod.ui.film.controller.UIFilmController;
import braridor.bbs_mod.ui.film.dock.DockStackGeometry;
import braridor.bbs_mod.ui.film.dock.DockStackInfo;
import braridor.bbs_mod.ui.film.dock.DropZonen;
import braridor.bbs_mod.ui.film.replays.UIReplaysEditor;
import braridor.bbs_mod.ui.film.replays.UIRigReiter;
import braridor.bbs_mod.ui.film.utils.undo.FilmUndoHandler;
import braridor.bbs_mod.ui.film.utils.undo.FilmUndoHistoryDock;
import braridor.bbs_mod.ui.film.utils.undo.UndoOverlayAndocken;
import braridor.bbs_mod.ui.film.utils.undo.UndoPersistence;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.overlay.UIListOverlayPanel;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIPromptOverlayPanel;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.utils.repos.IRepository;


/**
 * The film panel of the dashboard: opens, creates and saves films of the films repository, keeps
 * the playhead (which runs while playing) and the undo history of the open film, and which area
 * of the editor is maximised. The open film is shown by the replays editor (left: its replays
 * and the properties of the picked one) and the camera editor (bottom: its camera clips); the
 * rest is the viewport's place. The recorder exports the film as a video.
 */
public class UIFilmPanel extends UIDashboardPanel
{
    /** Width of the replays editor's column. */
    private static final int SIDE_WIDTH = 130;
    /** Height of the Nano timeline's bar. */
    private static final int TIMELINE_BAR = 26;

    public final UIReplaysEditor replayEditor;
    public final UIClipsPanel cameraEditor;
    /** The timeline of the picked replay's action clips, in the camera editor's place while the replay's "Action timeline" is shown. */
    public final UIClipsPanel actionEditor;
    public final UIFilmRecorder recorder;
    /** The element the editors sit in (in this layout the panel itself). */
    public final UIElement editArea = this;
    /** The Nano timeline's bar over the timeline area (editor mode, transport, channel search). */
    public final UIElement zeitleisteNano;
    private final UIFilmController controller;
    /** The viewport. */
    public final UIFilmPreview preview;
    /** The viewport's camera. */
    private final Camera camera = new Camera();
    /** Plays the open film's camera at the playhead. */
    private final RunnerCameraController runner;
    /** Where the flying camera is (the viewport's camera while flying). */
    public final Position flightPosition = new Position();
    /** Writes the flight, or the view while playing, into the camera clip being edited. */
    public final FlightClipRecorder flightRecorder = new FlightClipRecorder(this, this.flightPosition);

    private Film data;
    /** Records the changes of the open film's values as undo steps. */
    private final FilmUndoHandler undoHandler = new FilmUndoHandler(this::nachUndo);
    /** The undo history, docked into the replays column or not (see BBSSettings.editorUndoHistoryDocked). */
    private final FilmUndoHistoryDock undoDock;
    /** The layout of the replays column: the replays editor ("replaysList") and the docked undo history. */
    private EditorLayoutNode spalte = new EditorLayoutNode.PanelNode("replaysList");
    /** The undo position at the last load or save; the film has unsaved changes when it moved. */
    private int savedUndoIndex;

    private int cursor;
    private boolean running;
    private boolean flying;
    /** The id of the maximised area, or null. */
    private String maximised;
    /** The last state sent with notifyServer, or null. */
    private ActionState actionState;

    public UIFilmPanel(UIDashboard dashboard)
    {
        super(dashboard);

        this.replayEditor = new UIReplaysEditor(this);
        this.cameraEditor = new UIClipsPanel(this);
        this.actionEditor = new UIClipsPanel(this, (film) -> this.replayEditor.getReplay() == null ? null : this.replayEditor.getReplay().actions)
        {
            @Override
            public boolean isVisible()
            {
                return super.isVisible() && UIFilmPanel.this.zeigtAktionen();
            }

            @Override
            public boolean isEnabled()
            {
                return super.isEnabled() && UIFilmPanel.this.zeigtAktionen();
            }
        };
        this.recorder = new UIFilmRecorder(this);
        this.controller = new UIFilmController(this);
        this.runner = new RunnerCameraController(this);
        this.preview = new UIFilmPreview(this);
        this.undoDock = new FilmUndoHistoryDock(this.undoHandler::getUndoManager, () -> this.data,
            () -> this.spalte, (root) -> this.spalte = root, this::layoutEditors);

        this.replayEditor.replaysList.icons.setVisible(false);
        this.replayEditor.replayProperties.icons.setVisible(false);
        this.recorder.relative(this).w(1F).h(1F);

        this.add(this.preview);
        this.add(this.replayEditor, this.cameraEditor, this.actionEditor, this.undoDock.getPanel(), this.recorder);
        this.zeitleisteNano = UIZeitleisteNano.neu();
        this.add(this.zeitleisteNano);
        UISeitenleiste.anmelden("Outliner", UIOutlinerNano::neu);
        UISeitenleiste.anmelden("Properties", UIPropertiesNano::neu);
        UISeitenleiste.anmelden("Render", UIRenderReiterNano::neu);
        UISeitenleiste.anmelden("Rig", UIRigReiter::neu);
        this.undoDock.syncWithSettings();
        this.layoutEditors();

        this.keys().register(Keys.SAVE, this::forceSave).active(() -> this.data != null);
        this.keys().register(FilmUndoHandler.UNDO, this::undo).active(() -> this.data != null);
        this.keys().register(FilmUndoHandler.REDO, this::redo).active(() -> this.data != null);
    }

    public ContentType getType()
    {
        return ContentType.FILMS;
    }

    private IRepository<Film> repository()
    {
        return this.getType().getRepository();
    }

    /** The open film, or null. */
    public Film getData()
    {
        return this.data;
    }

    /** Opens the film with the playhead at 0 and an empty undo history, and shows it in the editors. */
    private void fill(Film data)
    {
        this.recorder.stopRecording(true);

        if (this.controller.isControlling())
        {
            this.controller.toggleControl();
        }

        this.data = data;
        this.cursor = 0;
        this.running = false;
        this.undoHandler.setFilm(data);

        if (data != null)
        {
            UndoPersistence.laden(data.getId(), this.undoHandler.getUndoManager());
        }

        this.savedUndoIndex = this.undoHandler.getUndoManager().getCurrentUndoIndex();

        this.replayEditor.setFilm(data);
        this.cameraEditor.setFilm(data);
        this.actionEditor.setFilm(data);
        this.controller.createEntities();
        this.layoutEditors();
    }

    /** Saves the open film if it has changes, then opens the film with that id from the repository. */
    public void pickData(String id)
    {
        this.save();
        this.repository().load(id, (film) ->
        {
            if (film == null)
            {
                this.notifyError("Film " + id + " can't be loaded");

                return;
            }

            this.fill(film);
        });
    }

    /** Asks for a name, then creates, saves and opens a new film of that name. */
    public void neuerFilm()
    {
        UIContext context = this.getContext();

        if (context != null)
        {
            UIOverlay.addOverlay(context, new UIPromptOverlayPanel(IKey.raw("New Film"), IKey.raw("Create"), "", this::createFilm), 200, 70);
        }
    }

    private void createFilm(String name)
    {
        String id = name.trim();

        if (id.isEmpty())
        {
            this.notifyError("The film needs a name");

            return;
        }

        this.repository().requestKeys((keys) ->
        {
            if (keys.contains(id))
            {
                this.notifyError("A film named " + id + " exists already");

                return;
            }

            this.save();
            this.repository().create(id, null, this::fill);
        });
    }

    /** A searchable list of all films; picking one opens it. */
    public void openFilmListOverlay()
    {
        UIContext context = this.getContext();

        if (context == null)
        {
            return;
        }

        UIListOverlayPanel panel = new UIListOverlayPanel(IKey.raw("Films"), this::pickData);

        this.repository().requestKeys((keys) ->
        {
            List<String> names = new ArrayList<>(keys);

            names.sort(String.CASE_INSENSITIVE_ORDER);
            panel.addValues(names);
        });
        UIOverlay.addOverlay(context, panel, 240, 0.7F);
    }

    /** The film menu: new, open and save. */
    public void oeffneFilmMenue()
    {
        UIContext context = this.getContext();

        if (context == null)
        {
            return;
        }

        context.replaceContextMenu((menu) ->
        {
            menu.action(Icons.ADD, IKey.raw("New Film"), this::neuerFilm);
            menu.action(Icons.FILM, IKey.raw("Open Film..."), this::openFilmListOverlay);

            if (this.data != null)
            {
                menu.action(Icons.SAVED, IKey.raw("Save"), this::forceSave).taste(Keys.SAVE);

                if (!this.undoDock.isDocked())
                {
                    menu.action(Icons.UNDO, IKey.raw("Undo History"), this::undoVerlaufOeffnen);
                }

                menu.action(Icons.LAYOUT, IKey.raw(this.undoDock.isDocked() ? "Undock Undo History" : "Dock Undo History"), this.undoDock::toggleDocked);
            }
        });
    }

    /** Saves the open film when it has unsaved changes. */
    public void save()
    {
        this.undoHandler.submitUndo();

        if (this.data != null && this.undoHandler.getUndoManager().getCurrentUndoIndex() != this.savedUndoIndex)
        {
            this.write();
        }
    }

    /** Saves the open film whether it changed or not. */
    public void forceSave()
    {
        if (this.data != null)
        {
            this.write();

            UIContext context = this.getContext();

            if (context != null)
            {
                context.notifySuccess(IKey.raw("Saved " + this.data.getId()));
            }
        }
    }

    private void write()
    {
        this.repository().save(this.data.getId(), (MapType) this.data.toData());
        /* Later edits become a new step, so the saved position stays told apart */
        this.undoHandler.markLastUndoNoMerging();
        this.savedUndoIndex = this.undoHandler.getUndoManager().getCurrentUndoIndex();
        UndoPersistence.speichern(this.data.getId(), this.undoHandler.getUndoManager());
    }

    public void undo()
    {
        if (this.data != null)
        {
            this.undoHandler.undo();
        }
    }

    public void redo()
    {
        if (this.data != null)
        {
            this.undoHandler.redo();
        }
    }

    /** The undo of the open film: every change of its values is recorded there. */
    public FilmUndoHandler getUndoHandler()
    {
        return this.undoHandler;
    }

    /** After an undo or redo (also a jump in the undo history) the editors and the actors show the values read back (the picked replay stays picked). */
    private void nachUndo()
    {
        if (this.data == null)
        {
            return;
        }

        Replay replay = this.replayEditor.getReplay();
        int index = replay == null ? -1 : this.data.replays.getList().indexOf(replay);

        this.replayEditor.setFilm(this.data);
        this.cameraEditor.setFilm(this.data);

        if (index >= 0 && index < this.data.replays.getList().size())
        {
            this.replayEditor.setReplay(this.data.replays.getList().get(index));
            this.replayEditor.updateChannelsList();
        }

        this.actionEditor.setFilm(this.data);
        /* The actors wear the forms read back */
        this.controller.createEntities();
    }

    /** Whether the picked replay's action timeline is shown (the "Action timeline" channel filter). */
    public boolean zeigtAktionen()
    {
        return this.replayEditor.getReplay() != null && "actions".equals(this.replayEditor.aktiverFilter());
    }

    /** Opens the undo history as a floating window; dropped on the replays column, it docks there. */
    public void undoVerlaufOeffnen()
    {
        UIContext context = this.getContext();

        if (context == null || this.data == null || this.undoDock.isDocked())
        {
            return;
        }

        UndoOverlayAndocken.oeffnen(context, this.undoHandler.getUndoManager(), () -> this.data,
            (x, y) -> DropZonen.finde(this.dockFlaechen(), x, y), (id) -> this.dockFlaechen().get(id),
            this::andocken, Integer.MIN_VALUE, 0);
    }

    /** The areas the undo history can be docked beside, by layout id. */
    private Map<String, Area> dockFlaechen()
    {
        Map<String, Area> areas = new LinkedHashMap<>();

        if (this.replayEditor.isVisible())
        {
            areas.put("replaysList", this.replayEditor.area);
        }

        return areas;
    }

    private void andocken(DropZonen.Ziel ziel)
    {
        EditorLayoutNode root = EditorLayoutNode.containsPanel(this.spalte, FilmUndoHistoryDock.PANEL_ID)
            ? EditorLayoutNode.copyWithRemovedPanel(this.spalte, FilmUndoHistoryDock.PANEL_ID) : this.spalte;
        EditorLayoutNode next = root == null ? null : EditorLayoutNode.copyWithInsertSplitAt(root, ziel.panelId, FilmUndoHistoryDock.PANEL_ID, ziel.zone);

        if (next != null)
        {
            BBSSettings.editorUndoHistoryDocked.set(true);
            this.spalte = next;
            this.layoutEditors();
        }
    }

    /* Playhead */

    public int getCursor()
    {
        return this.cursor;
    }

    public void setCursor(int cursor)
    {
        this.cursor = Math.max(0, cursor);
    }

    /** Whether the playhead runs (one tick per client tick). */
    public boolean isRunning()
    {
        return this.running;
    }

    public void togglePlayback()
    {
        this.running = this.data != null && !this.running;
    }

    /** Whether the viewport camera flies freely. */
    public boolean isFlying()
    {
        return this.flying;
    }

    public void setFlight(boolean flying)
    {
        if (flying && !this.flying)
        {
            this.flightRecorder.rewind();
        }

        this.flying = flying;
    }

    /** The controller of the viewport (point of view, actor control). */
    public UIFilmController getController()
    {
        return this.controller;
    }

    /** Whether the camera editor has a clip picked. */
    /** How far below the top of their area the clip fields start (nothing sits above them here). */
    public int getEditPanelTopOffsetPx()
    {
        return 0;
    }

    public boolean hasSelectedClip()
    {
        return this.cameraEditor.getClip() != null;
    }

    /** Tells the integrated server's action player what to do (restart: play the film from the cursor). */
    public void notifyServer(ActionState state)
    {
        this.actionState = state;

        if (state == ActionState.RESTART && this.data != null)
        {
            BBSMod.getActions().play(this.data, this.cursor);
        }
    }

    /** The viewport's camera. */
    public Camera getCamera()
    {
        return this.camera;
    }

    /** Plays the open film's camera at the playhead. */
    public RunnerCameraController getRunner()
    {
        return this.runner;
    }

    /** Writes a recording of the player into its replay of the film, poses the actors again and saves the film. */
    public void applyRecordedKeyframes(Recorder recorder, Film film)
    {
        int index = recorder.replayId;

        if (film == null || index < 0 || index >= film.replays.getList().size())
        {
            return;
        }

        Replay replay = film.replays.getList().get(index);

        if (recorder.applyTo(replay) && film == this.data)
        {
            this.controller.createEntities();
            this.forceSave();
        }
    }

    /* Layout */

    /** Maximises the area with that id ("preview", "main"), or gives it back its place when it is maximised. */
    public void flaecheMaximieren(String id)
    {
        this.maximised = id.equals(this.maximised) ? null : id;
        this.layoutEditors();
    }

    /** Whether an area is maximised. */
    public boolean istMaximiert()
    {
        return this.maximised != null;
    }

    /**
     * Shows one of the editors (the replays or the camera editor) when a film is open: a
     * maximised area that hides it gives back its place.
     */
    public void showPanel(UIElement panel)
    {
        if (this.data == null || panel.isVisible())
        {
            return;
        }

        this.maximised = null;
        this.layoutEditors();
    }

    /** Puts every area back in its place. */
    public void layoutZuruecksetzen()
    {
        this.maximised = null;
        this.spalte = new EditorLayoutNode.PanelNode("replaysList");
        this.undoDock.syncWithSettings();
        this.layoutEditors();
    }

    /**
     * Places the editors: the replays editor as the left column and the camera editor along the
     * bottom; with "main" maximised the camera editor fills the panel, with "preview" maximised
     * both give way to the viewport. Without a film they are hidden.
     */
    private void layoutEditors()
    {
        boolean film = this.data != null;
        boolean main = "main".equals(this.maximised);
        boolean preview = "preview".equals(this.maximised);

        this.replayEditor.setVisible(film && !main && !preview);
        this.cameraEditor.setVisible(film && !preview);
        this.actionEditor.setVisible(film && !preview);

        this.replayEditor.resetFlex().relative(this).w(SIDE_WIDTH).h(1F);
        this.spalteAnordnen(film && !main && !preview);

        this.zeitleisteNano.setVisible(film && !preview);

        if (main)
        {
            this.zeitleisteNano.resetFlex().relative(this).w(1F).h(TIMELINE_BAR);
            this.cameraEditor.resetFlex().relative(this).y(TIMELINE_BAR).w(1F).h(1F, -TIMELINE_BAR);
        }
        else
        {
            this.zeitleisteNano.resetFlex().relative(this).x(SIDE_WIDTH).y(0.6F).w(1F, -SIDE_WIDTH).h(TIMELINE_BAR);
            this.cameraEditor.resetFlex().relative(this).x(SIDE_WIDTH).y(0.6F, TIMELINE_BAR).w(1F, -SIDE_WIDTH).h(0.4F, -TIMELINE_BAR);
        }

        this.actionEditor.resetFlex().relative(this.cameraEditor).w(1F).h(1F);

        this.preview.setVisible(film && !main);

        if (preview)
        {
            this.preview.resetFlex().relative(this).w(1F).h(1F);
        }
        else
        {
            this.preview.resetFlex().relative(this).x(SIDE_WIDTH).w(1F, -SIDE_WIDTH).h(0.6F);
        }

        if (this.getParent() != null)
        {
            this.resize();
        }
    }

    /** Places the replays editor and the docked undo history in the replays column by its layout. */
    private void spalteAnordnen(boolean visible)
    {
        List<DockStackInfo> stacks = new ArrayList<>();
        UIElement history = this.undoDock.getPanel();

        DockStackGeometry.collect(this.spalte, 0F, 0F, 1F, 1F, stacks);

        float[] replays = DockStackGeometry.stackRect(stacks, "replaysList");
        float[] undo = DockStackGeometry.stackRect(stacks, FilmUndoHistoryDock.PANEL_ID);

        if (replays != null)
        {
            this.replayEditor.resetFlex().relative(this).x((int) (replays[0] * SIDE_WIDTH)).y(replays[1]).w((int) (replays[2] * SIDE_WIDTH)).h(replays[3]);
        }

        history.setVisible(visible && undo != null);

        if (undo != null)
        {
            history.resetFlex().relative(this).x((int) (undo[0] * SIDE_WIDTH)).y(undo[1]).w((int) (undo[2] * SIDE_WIDTH)).h(undo[3]);
        }
    }

    /* Export */

    /** Makes frames at the video size for the export that is about to start. */
    public static void applyExportSizeToBBS()
    {
        BBSRendering.setCustomSize(true);
    }

    /** Tells the user when there is no film or it has no camera clips to film with; true then. */
    public boolean checkShowNoCamera()
    {
        String message = this.data == null ? "No film is open" : this.data.camera.get().isEmpty() ? "The film has no camera clips" : null;

        if (message != null)
        {
            this.notifyError(message);
        }

        return message != null;
    }

    /** The export of several films one after another while one runs; nothing starts such a queue. */
    public Object getQueueExporter()
    {
        return null;
    }

    /** The menu of layout presets. */
    public void openLayoutPresetsMenu()
    {
        UIContext context = this.getContext();

        if (context != null)
        {
            context.replaceContextMenu((menu) -> menu.action(Icons.LAYOUT, IKey.raw("Default"), this::layoutZuruecksetzen));
        }
    }

    private void notifyError(String message)
    {
        UIContext context = this.getContext();

        if (context != null)
        {
            context.notifyError(IKey.raw(message));
        }
    }

    /* Panel */

    @Override
    public void disappear()
    {
        BBSModClient.getCameraController().remove(this.preview.cameraController);
        this.recorder.stopRecording(true);
        this.running = false;
        this.save();
    }

    @Override
    public void update()
    {
        if (this.running)
        {
            this.cursor += 1;
        }

        this.controller.update();

        if (this.flying)
        {
            this.dashboard.orbit.fly();
        }

        /* The changes of one tick make one undo step */
        this.undoHandler.submitUndo();
        this.undoDock.syncWithSettings();
        this.recorder.update();
    }

    @Override
    public void render(UIContext context)
    {
        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), BBSSettings.deepSurface());
        UIAuswahlLeer.zeichnen(context, this.area, this.data == null, Icons.FILM);

        super.render(context);
    }
}
