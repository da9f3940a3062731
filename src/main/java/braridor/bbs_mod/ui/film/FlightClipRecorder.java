/*
 * Writes the camera into the film's camera clip through cameraEditor.editClip and is driven by
 * update() on every frame. While flying, it applies the orbit to flightPosition and writes only in
 * camera POV mode, when the position has changed and the edit timer's check passes. When not
 * flying, it sets up the orbit from the camera. During playback, if the setting is on, it writes
 * once per cursor tick. lastTakeTick and lastPosition are the state shared between the two paths.
 */
package braridor.bbs_mod.ui.film;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.ui.film.controller.UIFilmController;
import braridor.bbs_mod.utils.Timer;

/**
 * Schreibt die Flugkamera bzw. die Kamera waehrend der Wiedergabe in den
 * Kamera-Clip.
 */
public class FlightClipRecorder
{
    /**
     * Sentinel that differs from any non-negative cursor tick, so the first tick after a reset is
     * always written.
     */
    private static final int NO_TICK = -1;

    private final UIFilmPanel panel;
    private final Position flightPosition;
    private final Position lastPosition = new Position(0F, 0F, 0F, 0F, 0F);
    private final Timer editTime = new Timer(100L);
    private int lastTakeTick = NO_TICK;

    public FlightClipRecorder(UIFilmPanel panel, Position flightPosition)
    {
        this.panel = panel;
        this.flightPosition = flightPosition;
    }

    public void mark()
    {
        this.editTime.mark();
    }

    public void forgetLastPosition()
    {
        // After a reset to zero, the next flight check sees a change unless the camera sits
        // exactly at the zero position.
        this.lastPosition.set(Position.ZERO);
    }

    /**
     * Setzt Zeitmarke, letzte Position und letzten Aufnahme-Tick zurueck.
     */
    public void rewind()
    {
        this.editTime.mark();
        this.lastPosition.set(Position.ZERO);
        this.lastTakeTick = NO_TICK;
    }

    public void update()
    {
        if (this.panel.isFlying())
        {
            // Cleared while flying, so when playback recording resumes, the current tick is
            // written again.
            this.lastTakeTick = NO_TICK;

            this.updateFlight();
        }
        else
        {
            // When not flying, the orbit follows the film camera, so the next flight starts from
            // where the camera is.
            this.panel.dashboard.orbit.setup(this.panel.getCamera());

            this.updateTake();
        }
    }

    private void updateFlight()
    {
        this.panel.dashboard.orbit.apply(this.flightPosition);

        Position current = new Position(this.panel.getCamera());
        // check() is called once and its result reused, so the write and the lastPosition update
        // depend on the same timer result.
        boolean check = this.editTime.check();

        /* Nur im POV-Modus 0 und nur, wenn sich die Kamera bewegt hat */
        if (this.writesCamera() && this.panel.getController().getPovMode() == UIFilmController.POV_CAMERA && !this.lastPosition.equals(current) && check)
        {
            this.panel.cameraEditor.editClip(current);
        }

        if (check)
        {
            // lastPosition changes only when the check passes, so a move between passing checks is
            // still seen as different at the next one.
            this.lastPosition.set(current);
        }
    }

    /* Kamera waehrend der Wiedergabe einmal pro Tick in den Clip schreiben */
    private void updateTake()
    {
        if (!BBSSettings.editorRecordCameraDuringPlayback.get() || !this.panel.isRunning())
        {
            this.lastTakeTick = NO_TICK;

            return;
        }

        // In the free POV mode and any lower mode, nothing is recorded, and lastTakeTick is kept.
        if (this.panel.getController().getPovMode() <= UIFilmController.POV_FREE)
        {
            return;
        }

        int tick = this.panel.getCursor();

        // If the cursor stays at 120 for several frames, only the first frame at 120 writes to the
        // clip.
        if (tick != this.lastTakeTick && this.writesCamera())
        {
            this.lastTakeTick = tick;

            Position current = new Position(this.panel.getCamera());

            this.panel.cameraEditor.editClip(current);
            this.lastPosition.set(current);
        }
    }

    private boolean writesCamera()
    {
        return this.panel.cameraEditor.acceptsFlightEdit();
    }
}
