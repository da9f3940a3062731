/*
 * Sidebar inspector that lists a film's timer cues and edits the selected one. The selection is
 * kept only as a UUID string in selected and is looked up in film.timerCues on each use, so a
 * removed cue or a different film yields null instead of a stale object. Mutations follow the same
 * order: fence to close the previous undo step, apply the change, then persist, which fences
 * again, rebuilds entities if asked, saves and refreshes. auffrischen builds a string snapshot of
 * every shown value and rebuilds the widgets only when it differs. editError holds the last
 * validation message until a successful edit or a new selection clears it.
 */
package braridor.bbs_mod.ui.film.markers;

import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.markers.TimerCue;
import braridor.bbs_mod.film.markers.TimerCueActions;
import braridor.bbs_mod.film.markers.TimerGroundGuidance;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.UISeitenleiste;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;
import braridor.bbs_mod.ui.framework.elements.utils.UIText;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;
import braridor.bbs_mod.utils.pose.Transform;

public class UITimerCuePanel extends UIElement implements UISeitenleiste.Auffrischbar
{
    public final UIList<TimerCue> list;
    public final UIButton create;
    public final UIText status;
    public final UITimerCueFields fields;

    private final UIFilmPanel panel;
    private String selected = "";
    private String snapshot = "";
    private String editError = "";

    public UITimerCuePanel(UIFilmPanel panel)
    {
        TimerGroundGuidance.register();

        this.panel = panel;
        this.create = new UIButton(IKey.raw("+ 3D Timer"), (b) -> this.createCue());
        // Runs when the list selection changes: it takes the first chosen cue's UUID, or "" when
        // nothing is chosen. Clearing snapshot forces the following auffrischen to rebuild.
        this.list = new UIList<TimerCue>((list) ->
        {
            this.selected = list.isEmpty() ? "" : list.get(0).uuid.get();
            this.snapshot = "";
            this.editError = "";

            this.auffrischen();
        })
        {
            @Override
            protected String elementToString(UIContext context, int index, TimerCue element)
            {
                return element.label.get();
            }

            @Override
            public boolean subMouseClicked(UIContext context)
            {
                /* Right click selects the entry under the cursor before the context menu opens */
                if (context.mouseButton == 1 && this.area.isInside(context))
                {
                    int index = this.getIndexAtCursor(context);

                    if (index >= 0)
                    {
                        TimerCue cue = this.list.get(index);

                        this.setCurrent(cue);
                        // Calling the list callback by hand runs the same selection path as a left
                        // click, so selected is already updated when the context menu below reads
                        // selectedCue.
                        this.callback.accept(List.of(cue));
                    }
                }

                return super.subMouseClicked(context);
            }
        };
        this.list.h(80);
        this.list.background();
        this.list.context((menu) ->
        {
            TimerCue cue = this.selectedCue();

            if (cue != null)
            {
                // Toggling goes through edit so showing or hiding a timer is undoable and saved.
                // The third argument shows the current state in the menu.
                menu.action(Icons.VISIBLE, IKey.raw("Show timer"), cue.enabled.get(), () -> this.edit((value) ->
                    value.enabled.set(!value.enabled.get())));
                menu.action(Icons.REMOVE, IKey.raw("Delete timer pair"), this::removeCue);
            }
        });
        this.status = new UIText();
        this.fields = new UITimerCueFields(this);

        this.column(5).vertical().stretch().padding(4);
        this.add(this.create, this.list, this.fields, this.status);
        this.auffrischen();
    }

    public TimerCue selectedCue()
    {
        Film film = this.panel.getData();

        // Yields null when no film is open or the UUID is not found, which includes the "" left
        // behind after removal.
        return film == null ? null : film.timerCues.find(this.selected);
    }

    public void createCue()
    {
        // Creation is two clicks in the viewport, so this only arms the placement tool, which
        // later calls createAt. find throws if the preview has no such tool.
        UITimerPlacement.find(this.panel).begin();
    }

    void createAt(int tick, Point start, Point end)
    {
        // Fencing first keeps the creation as its own undo step, separate from earlier edits.
        this.fence();

        TimerCue cue = TimerCueActions.create(this.panel.getData(), tick, start, end);

        this.selected = cue.uuid.get();
        this.editError = "";
        // true refreshes the replay list and recreates entities. The START endpoint is then opened
        // so it can be moved straight away.
        this.persist(true);
        this.selectEndpoint(false);
    }

    void selectCue(String uuid)
    {
        // Selecting the cue that is already selected does nothing, so a pending error message
        // stays visible.
        if (!uuid.equals(this.selected))
        {
            this.selected = uuid;
            this.snapshot = "";
            this.editError = "";
            this.auffrischen();
        }
    }

    void edit(Consumer<TimerCue> change)
    {
        TimerCue cue = this.selectedCue();

        if (cue != null)
        {
            // Each edit is fenced before and, through persist, after, so no two edits merge into
            // one undo step.
            this.fence();
            BaseValue.edit(cue, change);
            this.editError = "";
            this.persist(false);
        }
    }

    void rename(String name)
    {
        this.edit((cue) -> TimerCueActions.rename(this.panel.getData(), cue, name));
    }

    public void setTime(boolean end, double seconds)
    {
        TimerCue cue = this.selectedCue();
        // Rounds to the nearest tick: 1.52 s gives 30.4, which becomes tick 30. Rounding NaN gives
        // 0 and rounding infinity gives Long.MAX_VALUE, which is why isFinite is checked as well.
        long tick = Math.round(seconds * 20D);

        if (cue == null)
        {
            return;
        }

        // The order rule is strict. With start 40, an END of 40 is refused, and with end 40, a
        // START of 40 is refused. Out-of-range input also shows the ordering message.
        if (!Double.isFinite(seconds) || tick < 0L || tick > Integer.MAX_VALUE
            || (end ? tick <= cue.startTick.get() : tick >= cue.endTick.get()))
        {
            this.editError = "ERROR: End must be after start";
            // Clearing snapshot forces a rebuild even when the same error repeats, and that
            // rebuild makes fill reset the trackpad to the stored value.
            this.snapshot = "";
            this.auffrischen();

            return;
        }

        this.edit((value) ->
        {
            if (end)
            {
                // The cast cannot overflow because tick was checked against Integer.MAX_VALUE
                // above.
                value.endTick.set((int) tick);
            }
            else
            {
                value.startTick.set((int) tick);
            }
        });
    }

    void usePlayhead(boolean end)
    {
        // The cursor is in ticks. Dividing by 20 here and multiplying by 20 in setTime gives back
        // the same whole tick.
        this.setTime(end, this.panel.getCursor() / 20D);
    }

    /**
     * Opens the endpoint's replay in the replay editor and selects its transform keyframe nearest
     * the cursor, so the regular gizmo moves that endpoint.
     */
    public void selectEndpoint(boolean end)
    {
        TimerCue cue = this.selectedCue();
        Replay replay = cue == null ? null : TimerCueActions.endpoint(this.panel.getData(), cue, end);

        if (replay == null)
        {
            this.editError = "ERROR: Missing " + (end ? "END" : "START") + " replay";
            this.snapshot = "";
            this.auffrischen();

            return;
        }

        this.panel.replayEditor.setReplay(replay);
        this.panel.replayEditor.replaysList.replays.scrollToReplay(replay);

        KeyframeChannel<Transform> channel = replay.properties.getOrCreate(replay.form.get(), "transform");

        // An empty transform channel has nothing to select, so a keyframe is added at tick 0
        // holding a copy of the form's current transform. It is fenced and persisted, so it is
        // undoable and saved.
        if (channel.getKeyframes().isEmpty())
        {
            this.fence();
            channel.insert(0F, replay.form.get().transform.get().copy());
            this.persist(false);
        }

        this.panel.replayEditor.updateChannelsList();

        // updateChannelsList has rebuilt the sheets, so the matching sheet is found by comparing
        // the channel object itself.
        for (UIKeyframeSheet sheet : this.panel.replayEditor.keyframeEditor.view.getGraph().getSheets())
        {
            if (sheet.channel == channel)
            {
                this.panel.replayEditor.keyframeEditor.view.getGraph().clearSelection();
                // The keyframe closest to the cursor is both added to the sheet selection and
                // picked in the editor.
                sheet.selection.add(channel.find(this.panel.getCursor()).getClosest());
                this.panel.replayEditor.keyframeEditor.view.pickKeyframe(channel.find(this.panel.getCursor()).getClosest());

                return;
            }
        }

        // Reached only when no sheet shows the transform channel.
        this.editError = "ERROR: Marker transform track is not available";
        this.snapshot = "";
        this.auffrischen();
    }

    public void removeCue()
    {
        TimerCue cue = this.selectedCue();

        if (cue != null)
        {
            this.fence();

            try
            {
                // If removal throws IllegalArgumentException, its message becomes the shown error
                // and the cue stays selected.
                TimerCueActions.remove(this.panel.getData(), cue);
            }
            catch (IllegalArgumentException exception)
            {
                this.editError = "ERROR: " + exception.getMessage();
                this.snapshot = "";
                this.auffrischen();

                return;
            }

            // Clearing the selection hides the fields on the next refresh.
            this.selected = "";
            this.editError = "";
            this.persist(true);
        }
    }

    private void fence()
    {
        // Without an undo handler, fencing does nothing and edits still apply.
        if (this.panel.getUndoHandler() != null)
        {
            this.panel.getUndoHandler().submitUndo();
            this.panel.getUndoHandler().getUndoManager().markLastUndoNoMerging();
        }
    }

    private void persist(boolean entitiesChanged)
    {
        this.fence();

        if (entitiesChanged)
        {
            // Only creation and removal pass true, because those change which replays and entities
            // exist.
            this.panel.replayEditor.replaysList.replays.refreshReplayList();
            this.panel.getController().createEntities();
        }

        this.panel.save();
        this.snapshot = "";
        this.auffrischen();
    }

    @Override
    public void auffrischen()
    {
        Film film = this.panel.getData();
        TimerCue cue = this.selectedCue();
        // The cue's own error, from TimerCueActions.error, is looked up on every refresh, so it is
        // also part of the snapshot.
        String error = cue == null || film == null ? "" : TimerCueActions.error(film, cue);
        StringBuilder state = new StringBuilder(film == null ? "none" : film.getId());

        if (film != null)
        {
            // Each cue adds every field the list and fields display, so any outside change to a
            // cue makes the snapshot differ.
            for (TimerCue item : film.timerCues.getList())
            {
                state.append('|').append(item.uuid.get()).append(':').append(item.label.get())
                    .append(':').append(item.startTick.get()).append(':').append(item.endTick.get())
                    .append(':').append(item.enabled.get()).append(':').append(item.startColor.get())
                    .append(':').append(item.endColor.get())
                    .append(':').append(item.groundRoute.get());
            }
        }

        String navigation = cue == null ? "" : TimerGroundGuidance.status(film, cue);
        String snapshot = state.append('|').append(this.selected).append('|').append(error)
            .append('|').append(navigation)
            .append('|').append(this.editError)
            .toString();

        /* Skip rebuilding the UI when nothing relevant changed */
        if (snapshot.equals(this.snapshot))
        {
            return;
        }

        this.snapshot = snapshot;
        this.create.setEnabled(film != null);
        this.fields.setVisible(cue != null);
        this.list.setList(film == null ? List.of() : film.timerCues.getList());

        if (cue != null)
        {
            this.list.setCurrent(cue);
            this.fields.fill(cue);
        }

        // The message with the highest priority is shown: cue error, then editError, then the
        // walking-guide status, then the default hint.
        String message = !error.isEmpty() ? "ERROR: " + error
            : (!this.editError.isEmpty() ? this.editError
                : (!navigation.isEmpty() ? navigation
                : "Select an endpoint and move it with the regular viewport gizmo. Timers stay out of final videos."));

        // Messages starting with ERROR: are drawn in red (0xffff4059). All others use -1, which is
        // 0xFFFFFFFF.
        this.status.text(message).color(message.startsWith("ERROR:") ? 0xffff4059 : -1, true);

        // The status text and the visibility of the fields can change height, so the parent's
        // layout is redone when there is one.
        if (this.getParent() == null)
        {
            this.resize();
        }
        else
        {
            this.getParent().resize();
        }
    }
}
