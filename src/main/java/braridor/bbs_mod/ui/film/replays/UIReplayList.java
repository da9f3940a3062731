package braridor.bbs_mod.ui.film.replays;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.markers.TimerCueActions;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.film.replays.ValueForm;
import braridor.bbs_mod.forms.FormUtils;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.forms.UIFormPalette;
import braridor.bbs_mod.ui.forms.editors.UIFormEditor;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.context.UIContextMenu;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.ui.framework.elements.overlay.UIPromptOverlayPanel;
import braridor.bbs_mod.ui.utils.context.ContextMenuManager;
import braridor.bbs_mod.ui.utils.icons.Icons;


/**
 * The replays of the film open in the film panel, by name. It shows the film's own list, so
 * replays added to or removed from the film show up at once. The right-click menu adds, renames,
 * duplicates, mutes and removes replays; muted (disabled) replays are drawn dimmed.
 */
public class UIReplayList extends UIList<Replay>
{
    public final UIFilmPanel panel;

    public UIReplayList(Consumer<List<Replay>> callback, UIFilmPanel panel)
    {
        super(callback);

        this.panel = panel;

        this.keys().register(Keys.DELETE, this::removeReplay).active(() -> !this.current.isEmpty()).inside();
    }

    /** Lists the replays of the film (none for null); the selection is cleared. */
    public void setFilm(Film film)
    {
        this.setList(film == null ? new ArrayList<>() : film.replays.getList());
    }

    private Film film()
    {
        return this.panel == null ? null : this.panel.getData();
    }

    /* Selection */

    /** The selected replays, in list order. */
    public List<Replay> getSelectedReplays()
    {
        List<Replay> selected = this.getCurrent();

        selected.sort((a, b) -> Integer.compare(this.list.indexOf(a), this.list.indexOf(b)));

        return selected;
    }

    /** The first selected replay, or null. */
    public Replay getSelectedReplayFirst()
    {
        return this.getCurrentFirst();
    }

    /** Selects the replay alone and scrolls the list so its row is in view. */
    public void scrollToReplay(Replay replay)
    {
        int index = this.list.indexOf(replay);

        this.setIndex(index);

        if (index >= 0)
        {
            this.scroll.scrollIntoView(index * this.scroll.scrollItemSize, this.scroll.scrollItemSize);
        }
    }

    /** Shows the film's current replays again, keeping the replays that are still there selected. */
    public void refreshReplayList()
    {
        List<Replay> selected = this.getCurrent();
        Film film = this.film();

        this.list = film == null ? new ArrayList<>() : film.replays.getList();
        this.setCurrent(selected);
        this.update();
    }

    /** Picks the replay in the replays editor (none for null) and selects it here. */
    private void pick(Replay replay)
    {
        if (this.panel != null)
        {
            this.panel.replayEditor.setReplay(replay);
            this.panel.replayEditor.updateChannelsList();
        }

        if (replay != null)
        {
            this.scrollToReplay(replay);
        }
    }

    /* Editing */

    /** Adds a new replay to the film and picks it. */
    public void addReplay()
    {
        Film film = this.film();

        if (film == null)
        {
            return;
        }

        Replay replay = film.replays.addReplay();

        this.submitUndo(this.panel);
        this.refreshReplayList();
        this.createEntities();
        this.pick(replay);
    }

    /**
     * Removes the selected replays from the film, and the timers whose both endpoints went with
     * them; the replay now in the first one's place is picked.
     */
    public void removeReplay()
    {
        Film film = this.film();
        List<Replay> selected = this.getSelectedReplays();

        if (film == null || selected.isEmpty())
        {
            return;
        }

        int index = this.list.indexOf(selected.get(0));

        for (Replay replay : selected)
        {
            film.replays.remove(replay);
        }

        TimerCueActions.removeDeletedCues(film, selected);
        this.submitUndo(this.panel);
        this.refreshReplayList();
        this.createEntities();

        List<Replay> replays = film.replays.getList();

        this.deselect();
        this.pick(replays.isEmpty() ? null : replays.get(Math.min(index, replays.size() - 1)));
    }

    /**
     * Puts a copy of each selected replay (with a new uuid) right after the last selected one;
     * the copies are selected, the last one is picked.
     */
    public void dupeReplay()
    {
        List<Replay> copies = this.copySelectedReplays();

        if (copies.isEmpty())
        {
            return;
        }

        this.submitUndo(this.panel);
        this.refreshReplayList();
        this.createEntities();
        this.pick(copies.get(copies.size() - 1));
        this.setCurrent(copies);
    }

    /**
     * Puts a copy of each selected replay (with a new uuid) right after the last selected one, in
     * one change of the film's replays; the copies (none without a film or a selection).
     */
    public List<Replay> copySelectedReplays()
    {
        Film film = this.film();
        List<Replay> selected = this.getSelectedReplays();
        List<Replay> copies = new ArrayList<>();

        if (film == null || selected.isEmpty())
        {
            return copies;
        }

        int index = this.list.indexOf(selected.get(selected.size() - 1)) + 1;

        film.replays.preNotify();

        for (Replay replay : selected)
        {
            Replay copy = new Replay(String.valueOf(index));

            copy.fromData(replay.toData());
            copy.uuid.set(UUID.randomUUID().toString());
            film.replays.add(index, copy);
            copies.add(copy);
            index += 1;
        }

        film.replays.sync();
        film.replays.postNotify();

        return copies;
    }

    /** Mutes the selected replays, or enables them all again when all of them are muted. */
    public void toggleEnabled()
    {
        List<Replay> selected = this.getSelectedReplays();

        if (selected.isEmpty())
        {
            return;
        }

        boolean enable = selected.stream().noneMatch((replay) -> replay.enabled.get());

        for (Replay replay : selected)
        {
            replay.enabled.set(enable);
        }

        this.submitUndo(this.panel);
        this.createEntities();
    }

    /** Sets the label of the first selected replay; a blank name clears it (the form's name shows then). */
    public void renameReplay(String name)
    {
        Replay replay = this.getSelectedReplayFirst();

        if (replay != null)
        {
            replay.label.set(name.trim());
            this.submitUndo(this.panel);
        }
    }

    /** Asks for the new name of the first selected replay. */
    public void openRenameOverlay()
    {
        Replay replay = this.getSelectedReplayFirst();
        UIContext context = this.getContext();

        if (replay != null && context != null)
        {
            UIOverlay.addOverlay(context, new UIPromptOverlayPanel(IKey.raw("Rename replay"), IKey.raw("Rename"), replay.label.get(), this::renameReplay), 200, 70);
        }
    }

    /** Makes the edit just done its own step of the film's undo. */
    private void submitUndo(UIFilmPanel panel)
    {
        if (panel != null && panel.getUndoHandler() != null)
        {
            panel.getUndoHandler().submitUndo();
            panel.getUndoHandler().getUndoManager().markLastUndoNoMerging();
        }
    }

    /** Makes the controller's actors afresh, so they sit on the film's replays (by index) and wear their forms. */
    private void createEntities()
    {
        if (this.panel != null)
        {
            this.panel.getController().createEntities();
        }
    }

    /**
     * Editing opens the form's editor when its kind of form has one, otherwise it picks the form's
     * replay and opens the viewport's "Properties" tab, where its form is edited; without editing
     * (or with no form yet) the form palette puts a copy of the picked form into the value and the
     * actors are made afresh. The callback, if any, gets the form.
     */
    public void openFormEditor(ValueForm form, boolean editing, Consumer<Form> callback)
    {
        UIContext context = this.getContext();

        if (editing && form.get() != null)
        {
            if (context == null || UIFormEditor.open(context, form.get()) == null)
            {
                this.panel.replayEditor.pickForm(form.get(), "");
                this.panel.preview.seitenleiste.show("Properties");
            }

            if (callback != null)
            {
                callback.accept(form.get());
            }

            return;
        }

        if (context == null)
        {
            return;
        }

        UIOverlayPanel overlay = new UIOverlayPanel(IKey.raw("Pick form"));
        UIFormPalette palette = new UIFormPalette((picked) ->
        {
            overlay.close();
            form.set(FormUtils.copy(picked));
            this.submitUndo(this.panel);
            this.createEntities();
            this.panel.replayEditor.updateChannelsList();

            if (callback != null)
            {
                callback.accept(form.get());
            }
        });

        palette.relative(overlay.content).w(1F).h(1F);
        overlay.content.add(palette);
        UIOverlay.addOverlay(context, overlay, 240, 0.6F);
    }

    /* Context menu */

    /**
     * The right-click menu: add, and for a selection rename, duplicate, mute/enable, auto audio and
     * remove.
     * A right click on a row outside the selection picks that row's replay first.
     */
    @Override
    public UIContextMenu createContextMenu(UIContext context)
    {
        ContextMenuManager menu = new ContextMenuManager();
        int hovered = this.getHoveredIndex(context);

        if (hovered >= 0 && !this.current.contains(hovered))
        {
            this.pick(this.list.get(hovered));
        }

        List<Replay> selected = this.getSelectedReplays();

        menu.action(Icons.ADD, IKey.raw("Add replay"), this::addReplay);

        if (!selected.isEmpty())
        {
            boolean muted = selected.stream().noneMatch((replay) -> replay.enabled.get());

            menu.action(Icons.EDIT, IKey.raw("Rename..."), this::openRenameOverlay);
            menu.action(Icons.DUPE, IKey.raw("Duplicate"), this::dupeReplay);
            menu.action(muted ? Icons.VISIBLE : Icons.INVISIBLE, IKey.raw(muted ? "Enable" : "Mute"), this::toggleEnabled);
            menu.action(Icons.SAVED, AutoAudioAktion.AUTO_AUDIO, () -> AutoAudioAktion.ausfuehren(this.panel, this.getSelectedReplays(), context));
            menu.trenner();
            menu.action(Icons.REMOVE, IKey.raw("Remove"), this::removeReplay).taste(Keys.DELETE);
        }

        return menu.create();
    }

    /* Drawing */

    @Override
    protected void renderElementPart(UIContext context, Replay element, int i, int x, int y, boolean hover, boolean selected)
    {
        super.renderElementPart(context, element, i, x, y, hover, selected);

        if (!element.enabled.get())
        {
            context.batcher.box(x, y, this.area.ex(), y + this.scroll.scrollItemSize, 0x88101010);
        }

        int color = element.labelColor.get();

        if (color != 0)
        {
            context.batcher.box(x, y + 2, x + 2, y + this.scroll.scrollItemSize - 2, 0xff000000 | color);
        }
    }

    @Override
    protected String elementToString(UIContext context, int i, Replay element)
    {
        return element.getName();
    }
}
