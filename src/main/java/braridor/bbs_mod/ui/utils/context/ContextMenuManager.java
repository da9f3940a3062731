package braridor.bbs_mod.ui.utils.context;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.context.UIContextMenu;
import braridor.bbs_mod.ui.framework.elements.context.UISimpleContextMenu;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.utils.icons.Icon;

/**
 * Collects the entries of a context menu.
 */
public class ContextMenuManager
{
    public final List<ContextAction> actions = new ArrayList<>();

    /** Set by {@link #trenner()}: the next entry gets a separator above it. */
    private boolean trennerOffen;

    public ContextAction action(Icon icon, IKey label, Runnable runnable)
    {
        return this.add(new ContextAction(icon, label, runnable));
    }

    /** An entry shown as selected while {@code active} is true (e.g. a switched-on option). */
    public ContextAction action(Icon icon, IKey label, boolean active, Runnable runnable)
    {
        return this.add(new ActiveAction(icon, label, active, runnable));
    }

    /** A header that starts a group of entries. */
    public MenueGruppe gruppe(IKey label)
    {
        return this.add(new MenueGruppe(label));
    }

    /** A separator line before the next entry (ignored before the first one). */
    public void trenner()
    {
        this.trennerOffen = !this.actions.isEmpty();
    }

    private <T extends ContextAction> T add(T action)
    {
        action.trennerDavor |= this.trennerOffen;
        this.trennerOffen = false;
        this.actions.add(action);

        return action;
    }

    /** The menu showing the collected entries. */
    public UIContextMenu create()
    {
        return new UISimpleContextMenu(this.actions);
    }

    /** An entry drawn as selected while it is active. */
    private static class ActiveAction extends ContextAction
    {
        private final boolean active;

        public ActiveAction(Icon icon, IKey label, boolean active, Runnable runnable)
        {
            super(icon, label, runnable);

            this.active = active;
        }

        @Override
        public void render(UIContext context, FontRenderer font, int x, int y, int w, int h, boolean hover, boolean selected)
        {
            super.render(context, font, x, y, w, h, hover, selected || this.active);
        }
    }
}
