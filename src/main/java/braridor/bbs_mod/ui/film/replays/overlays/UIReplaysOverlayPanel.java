package braridor.bbs_mod.ui.film.replays.overlays;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.replays.UIReplayList;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.ui.utils.UI;

/**
 * The panel with the film's replays: the replay list (which is also the outline of the replays)
 * over the switches of the picked replay ({@link #properties}). Every consumer in
 * {@link #extensions} gets each panel once it is built, to add its own parts.
 */
public class UIReplaysOverlayPanel extends UIOverlayPanel
{
    /** Called with every panel built after it was added. */
    public static final List<Consumer<UIReplaysOverlayPanel>> extensions = new ArrayList<>();

    /** Share of the height the replay list takes while the switches are shown under it. */
    private static final float LIST_SHARE = 0.55F;

    public final UIReplayList replays;
    /** The element the film's replays are outlined in. */
    public final UIElement outliner;
    /** The switches of the picked replay, one under the other (scrolls when they don't fit). */
    public final UIScrollView properties;

    public final UIToggle enabled;
    public final UIToggle actor;
    public final UIToggle fp;
    public final UIToggle shadow;

    private Replay replay;

    public UIReplaysOverlayPanel(UIFilmPanel panel, Consumer<List<Replay>> callback)
    {
        super(IKey.raw("Replays"));

        this.replays = new UIReplayList(callback, panel);
        this.replays.background();
        this.outliner = this.replays;

        this.enabled = this.toggle("Enabled", (replay) -> replay.enabled);
        this.actor = this.toggle("Actor", (replay) -> replay.actor);
        this.fp = this.toggle("First person", (replay) -> replay.fp);
        this.shadow = this.toggle("Shadow", (replay) -> replay.shadow);
        this.properties = UI.scrollView(2, 4, this.enabled, this.actor, this.fp, this.shadow);
        this.properties.relative(this.content).y(LIST_SHARE).w(1F).h(1F - LIST_SHARE);

        this.content.add(this.replays, this.properties);
        this.setReplay(null);

        for (Consumer<UIReplaysOverlayPanel> extension : extensions)
        {
            extension.accept(this);
        }
    }

    private UIToggle toggle(String label, Function<Replay, ValueBoolean> value)
    {
        return new UIToggle(IKey.raw(label), (toggle) ->
        {
            if (this.replay != null)
            {
                value.apply(this.replay).set(toggle.getValue());
                this.submitUndo(this.replays.panel);
            }
        });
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

    /** The replay whose switches are shown, or null. */
    public Replay getReplay()
    {
        return this.replay;
    }

    /** Shows the switches of the replay (hidden for null). */
    public void setReplay(Replay replay)
    {
        this.replay = replay;
        this.properties.setVisible(replay != null);
        this.replays.resetFlex().relative(this.content).w(1F).h(replay == null ? 1F : LIST_SHARE);

        if (this.getParent() != null)
        {
            this.resize();
        }

        this.syncSwitches();
    }

    /** Sets the switches to the replay's values. */
    private void syncSwitches()
    {
        if (this.replay != null)
        {
            this.enabled.setValue(this.replay.enabled.get());
            this.actor.setValue(this.replay.actor.get());
            this.fp.setValue(this.replay.fp.get());
            this.shadow.setValue(this.replay.shadow.get());
        }
    }

    /** The switches follow changes made elsewhere (context menu, undo). */
    @Override
    public void render(UIContext context)
    {
        this.syncSwitches();

        super.render(context);
    }
}
