/*
 * Shows a searchable overlay of replays, in which choosing an entry passes that replay to a
 * callback and closes the overlay. The constructor fills a list whose selection handler calls
 * pick, marks the given replay as current when the list holds it, and wraps the list in a search
 * list that fills the content. The static entry points differ only in the context they use: open
 * uses the dashboard's context, while imEditor offers the film panel's replays and hands the pick
 * to the replay editor. Both go through show, which adds the overlay, scrolls to the current row
 * and focuses the search field.
 */
package braridor.bbs_mod.ui.film.replays.overlays;

import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;
import braridor.bbs_mod.ui.framework.elements.input.list.UISearchList;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;

/**
 * Searchable quick picker of a film's replays: picking one hands it to the callback and closes
 * the panel.
 */
public class UIQuickReplayOverlayPanel extends UIOverlayPanel
{
    public final UISearchList<Replay> replays;

    private final Consumer<Replay> callback;

    public UIQuickReplayOverlayPanel(List<Replay> replays, Replay selected, Consumer<Replay> callback)
    {
        super(IKey.raw("Replays"));

        this.callback = callback;

        // An empty selection becomes null, which pick ignores, so clearing the selection neither
        // calls back nor closes.
        UIList<Replay> list = new UIList<Replay>((picked) -> this.pick(picked.isEmpty() ? null : picked.get(0)))
        {
            @Override
            protected String elementToString(UIContext context, int i, Replay element)
            {
                return element.getName();
            }
        };

        list.setList(replays);

        // The contains check means a selected replay that the list does not hold, or a null one,
        // leaves no row current.
        if (selected != null && replays.contains(selected))
        {
            list.setCurrent(selected);
        }

        this.replays = new UISearchList<>(list);
        this.replays.label(UIKeys.GENERAL_SEARCH).full(this.content);
        this.content.add(this.replays);
    }

    private void pick(Replay replay)
    {
        if (replay == null)
        {
            return;
        }

        // The callback runs before the panel closes.
        this.callback.accept(replay);
        this.close();
    }

    /** Shows the panel on the dashboard, if the dashboard exists. */
    public static void open(UIQuickReplayOverlayPanel panel)
    {
        UIDashboard dashboard = BBSModClient.getDashboardIfCreated();

        if (dashboard != null)
        {
            show(dashboard.context, panel);
        }
    }

    /** Opens the picker for the film panel's replays; the pick becomes the replay editor's replay. */
    public static void imEditor(UIFilmPanel panel, UIContext context)
    {
        Film film = panel.getData();

        // Nothing opens without a context, a film, and at least one replay.
        if (context == null || film == null || film.replays.getList().isEmpty())
        {
            return;
        }

        show(context, new UIQuickReplayOverlayPanel(film.replays.getList(), panel.replayEditor.getReplay(), panel.replayEditor::setReplay));
    }

    private static void show(UIContext context, UIQuickReplayOverlayPanel panel)
    {
        UIOverlay.addOverlay(context, panel, 200, 0.6F);
        /* Only the laid out list knows how many rows it shows */
        panel.replays.list.scrollCurrentIntoView();
        // Focusing the search field lets typing filter the list at once.
        context.focus(panel.replays.search);
    }
}
