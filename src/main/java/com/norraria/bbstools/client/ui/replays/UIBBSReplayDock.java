package com.norraria.bbstools.client.ui.replays;

import com.norraria.bbstools.client.ui.overlay.BBSToolsOverlayHelper;
import com.norraria.bbstools.client.ui.theme.BBSToolsTheme;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;

/**
 * Replay dock: an overlay listing the replays of the film open in the dashboard's film panel.
 * The list follows the panel: it is rebuilt when the panel shows another film or the film's
 * replays change, and its selection is the replay picked in the panel's replays editor (picking
 * a row here picks that replay there). Without a film panel or film it shows a hint instead.
 */
public class UIBBSReplayDock extends UIOverlayPanel
{
    public final UIList<Replay> replays;

    /** The film and replay count the list was built from. */
    private Film film;
    private int count = -1;

    public static void open()
    {
        BBSToolsOverlayHelper.open(new UIBBSReplayDock(), 240, 0.7F);
    }

    public UIBBSReplayDock()
    {
        super(IKey.constant("Replay Dock"));
        this.resizable();

        this.replays = new UIList<>(this::pick)
        {
            @Override
            protected String elementToString(UIContext context, int i, Replay element)
            {
                return element.getName();
            }
        };
        this.replays.background();
        this.replays.relative(this.content).x(6).y(6).w(1F, -12).h(1F, -12);

        this.content.add(this.replays);

        this.minW(180).maxW(420);
        this.minH(160).maxH(640);

        this.refresh();
    }

    private static UIFilmPanel filmPanel()
    {
        UIDashboard dashboard = BBSModClient.getDashboardIfCreated();

        return dashboard == null ? null : dashboard.getPanel(UIFilmPanel.class);
    }

    /** The film of the dashboard's film panel, or null when there is none. */
    private static Film currentFilm()
    {
        UIFilmPanel panel = filmPanel();

        return panel == null ? null : panel.getData();
    }

    /** A row was picked: the film panel's replays editor picks the same replay. */
    private void pick(List<Replay> selected)
    {
        UIFilmPanel panel = filmPanel();

        if (panel != null && panel.replayEditor != null && panel.getData() == this.film)
        {
            panel.replayEditor.setReplay(selected.isEmpty() ? null : selected.get(0));
        }
    }

    /** Lists the current film's replays again, keeping the selected one when it is still there. */
    private void refresh()
    {
        Film film = currentFilm();
        List<Replay> list = film == null ? new ArrayList<>() : new ArrayList<>(film.replays.getList());
        Replay selected = film == this.film ? this.replays.getCurrentFirst() : null;

        this.film = film;
        this.count = list.size();
        this.replays.setList(list);

        if (selected != null)
        {
            this.replays.setCurrent(selected);
        }
    }

    @Override
    public void render(UIContext context)
    {
        Film film = currentFilm();

        if (film != this.film || (film != null && film.replays.getList().size() != this.count))
        {
            this.refresh();
        }

        UIFilmPanel panel = filmPanel();

        if (panel != null && panel.replayEditor != null && film != null)
        {
            Replay picked = panel.replayEditor.getReplay();

            if (picked != this.replays.getCurrentFirst())
            {
                if (picked == null)
                {
                    this.replays.deselect();
                }
                else
                {
                    this.replays.setCurrent(picked);
                }
            }
        }

        super.render(context);

        String hint = this.film == null ? "No film open" : (this.count == 0 ? "(no replays)" : null);

        if (hint != null)
        {
            int w = context.batcher.getFont().getWidth(hint);

            context.batcher.text(hint, this.replays.area.mx() - w / 2, this.replays.area.y + 8, BBSToolsTheme.TEXT_FAINT);
        }
    }
}
