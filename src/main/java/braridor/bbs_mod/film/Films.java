package braridor.bbs_mod.film;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.forms.entities.MCEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The client's films at run time: the films playing in the world (their controllers) and the
 * recording of the player into a replay, which plays the rest of the film around the player.
 */
public class Films
{
    private final List<BaseFilmController> controllers = new ArrayList<>();

    private Recorder recorder;
    private WorldFilmController recorderController;
    private BaseFilmController editor;

    public List<BaseFilmController> getControllers()
    {
        return this.controllers;
    }

    /** The controller of the film open in the editor (null: none): counted among the controllers, moved on by its panel. */
    public void setEditor(BaseFilmController editor)
    {
        this.controllers.remove(this.editor);
        this.editor = editor;

        if (editor != null)
        {
            this.controllers.add(editor);
        }
    }

    public BaseFilmController getEditor()
    {
        return this.editor;
    }

    /** The running recording, or null. */
    public Recorder getRecorder()
    {
        return this.recorder;
    }

    /**
     * Starts recording the player into the replay with that index from the tick (after the
     * recorder's countdown); the film's other replays play along at the recorded tick. A running
     * recording is stopped first.
     */
    public Recorder startRecording(Film film, int replayId, int tick)
    {
        this.stopRecording();

        this.recorder = new Recorder(film, replayId, tick);
        ServerPlayer player = serverPlayer();

        this.recorder.actions = player == null ? null : BBSMod.getActions().startRecording(player, this.recorder.getTick());
        this.recorderController = new WorldFilmController(film, tick, replayId);
        this.recorderController.paused = true;
        this.controllers.add(this.recorderController);

        return this.recorder;
    }

    /** Stops the recording and returns it (null when none ran). */
    public Recorder stopRecording()
    {
        Recorder recorder = this.recorder;

        if (recorder != null && recorder.actions != null)
        {
            BBSMod.getActions().stopRecording(serverPlayer());
        }

        this.controllers.remove(this.recorderController);
        this.recorder = null;
        this.recorderController = null;

        return recorder;
    }

    /** The local player on the integrated server, whose actions are recorded along; null without one. */
    private static ServerPlayer serverPlayer()
    {
        Minecraft minecraft = Minecraft.getInstance();
        MinecraftServer server = minecraft.getSingleplayerServer();

        return server == null || minecraft.player == null ? null : server.getPlayerList().getPlayer(minecraft.player.getUUID());
    }

    /** Once per client tick: records the player, then moves every film but the editor's on (finished ones are dropped). */
    public void update()
    {
        if (this.recorder != null)
        {
            Minecraft minecraft = Minecraft.getInstance();

            this.recorder.update(minecraft.player == null ? null : new MCEntity(minecraft.player));
            this.recorderController.setTick(this.recorder.getTick());
        }

        for (BaseFilmController controller : new ArrayList<>(this.controllers))
        {
            if (controller == this.editor)
            {
                continue;
            }

            controller.update();

            if (controller.hasFinished())
            {
                this.controllers.remove(controller);
            }
        }
    }
}
