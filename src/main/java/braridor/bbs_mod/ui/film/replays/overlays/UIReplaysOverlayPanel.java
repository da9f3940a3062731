package braridor.bbs_mod.ui.film.replays.overlays;

import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.replays.UIReplayList;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;

/**
 * The panel with the film's replays: the replay list, which is also the outline of the replays.
 */
public class UIReplaysOverlayPanel extends UIOverlayPanel
{
    public final UIReplayList replays;
    /** The element the film's replays are outlined in. */
    public final UIElement outliner;

    public UIReplaysOverlayPanel(UIFilmPanel panel, Consumer<List<Replay>> callback)
    {
        super(IKey.raw("Replays"));

        this.replays = new UIReplayList(callback, panel);
        this.replays.background();
        this.replays.relative(this.content).w(1F).h(1F);
        this.outliner = this.replays;

        this.content.add(this.replays);
    }
}
