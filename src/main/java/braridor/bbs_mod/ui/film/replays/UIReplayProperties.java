package braridor.bbs_mod.ui.film.replays;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.dashboard.panels.UIAuswahlLeer;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.ui.utils.icons.Icons;

/**
 * The panel with the properties of the replay picked in the replays editor: its name heads
 * {@link #propsNano}; without a replay it says how to pick one.
 */
public class UIReplayProperties extends UIOverlayPanel
{
    /** The element the replay's properties are shown in. */
    public final UIElement propsNano;

    private final UIReplaysEditor editor;

    public UIReplayProperties(UIReplaysEditor editor)
    {
        super(IKey.raw("Properties"));

        this.editor = editor;
        this.propsNano = new UIElement()
        {
            @Override
            public void render(UIContext context)
            {
                UIReplayProperties.this.renderProperties(context, this);
                super.render(context);
            }
        };
        this.propsNano.relative(this.content).w(1F).h(1F);

        this.content.add(this.propsNano);
    }

    private void renderProperties(UIContext context, UIElement element)
    {
        Replay replay = this.editor.getReplay();

        if (replay == null)
        {
            UIAuswahlLeer.zeichnen(context, element.area, true, Icons.POSE, "No replay selected", "Pick one in the replay list");

            return;
        }

        String name = context.batcher.getFont().limitToWidth(replay.getName(), element.area.w - 12);

        context.batcher.text(name, element.area.x + 6, element.area.y + 6, 0xffe0e0e0);
    }
}
