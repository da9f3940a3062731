/*
 * Shows an undo history list inside a resizable overlay panel that can be dragged by its title
 * bar. A left click on the title, left of the icon strip, starts a drag and records where the
 * panel was grabbed. While the drag lasts, each render moves the panel so the grab point stays
 * under the mouse, clamped into the parent, and lets the optional AndockRegler draw its preview.
 * On release the drag ends, and the panel closes when zugEnde reports true.
 */
package braridor.bbs_mod.ui.film.utils.undo;

import java.util.function.Supplier;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.utils.undo.UndoManager;

/**
 * Schwebendes Fenster mit dem Undo-Verlauf ({@link UIUndoHistory}). Es laesst sich an seinem
 * Titel verschieben; mit einem {@link AndockRegler} zeigt es beim Ziehen die Andock-Vorschau und
 * schliesst sich, wenn es beim Loslassen angedockt wurde.
 */
public class UIUndoHistoryOverlay extends UIOverlayPanel
{
    public final UIUndoHistory history;

    private AndockRegler regler;
    /**
     * True from a left click on the title until the next mouse release. Only while it is true does
     * render move the panel.
     */
    private boolean ziehen;
    /**
     * The mouse offset from the panel's top-left corner at the moment of the click. It is kept so
     * the panel does not jump to put its corner under the mouse.
     */
    private int greifX;
    private int greifY;

    public UIUndoHistoryOverlay(IKey title, UndoManager<ValueGroup> manager, Supplier<ValueGroup> data, Runnable onApplied)
    {
        super(title);

        this.history = new UIUndoHistory(() -> manager, data, onApplied);
        // Fills the content with a 4 pixel margin: the width is the full width minus 8, which
        // leaves 4 on each side.
        this.history.relative(this.content).xy(4, 4).w(1F, -8).h(1F, -8);
        this.content.add(this.history);
        this.resizable();
    }

    public UIUndoHistoryOverlay andockRegler(AndockRegler regler)
    {
        this.regler = regler;

        return this;
    }

    /**
     * Verschiebt das Fenster so, dass die Mitte seiner Titelleiste bei (x, y) liegt, innerhalb
     * des Elternelements.
     */
    public void titelZuPosition(int x, int y)
    {
        // For a panel 200 wide, x = 300 gives a left edge of 200, so the title's centre lands on
        // the given point.
        this.verschieben(x - this.area.w / 2, y - TITLE_HEIGHT / 2);
    }

    private void verschieben(int x, int y)
    {
        UIElement parent = this.getParent();
        int px = parent == null ? 0 : parent.area.x;
        int py = parent == null ? 0 : parent.area.y;

        if (parent != null)
        {
            // Horizontally the whole panel stays inside the parent, but vertically only the title
            // bar does, so the title can always be grabbed. For a parent spanning 0..400 and a
            // panel 150 wide, a requested x of 300 becomes 250.
            x = Math.max(px, Math.min(x, parent.area.ex() - this.area.w));
            y = Math.max(py, Math.min(y, parent.area.ey() - TITLE_HEIGHT));
        }

        // xy is relative to the parent, so the clamped screen position is turned back into an
        // offset from the parent's origin.
        this.xy(x - px, y - py).anchor(0F);

        (parent == null ? this : parent).resize();
    }

    private boolean aufTitel(UIContext context)
    {
        // The title region ends where the icons begin, so clicks on the icons are left for the
        // panel itself to handle.
        return context.mouseX >= this.area.x && context.mouseX < this.icons.area.x
            && context.mouseY >= this.area.y && context.mouseY < this.area.y + TITLE_HEIGHT;
    }

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        // Only the left button (0) starts a drag; any other click goes to the normal handling.
        if (context.mouseButton == 0 && this.aufTitel(context))
        {
            this.ziehen = true;
            this.greifX = context.mouseX - this.area.x;
            this.greifY = context.mouseY - this.area.y;

            return true;
        }

        return super.subMouseClicked(context);
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        if (this.ziehen)
        {
            this.ziehen = false;

            // The drop point is checked only when a regler is set. If it reports the panel as
            // docked, this floating copy closes.
            if (this.regler != null && this.regler.zugEnde(context.mouseX, context.mouseY))
            {
                this.close();
            }

            // The release is consumed even without a regler, so it never reaches the elements
            // below.
            return true;
        }

        return super.subMouseReleased(context);
    }

    @Override
    public void render(UIContext context)
    {
        if (this.ziehen)
        {
            // The panel is moved before super.render, so the frame is drawn at the new position.
            this.verschieben(context.mouseX - this.greifX, context.mouseY - this.greifY);

            if (this.regler != null)
            {
                this.regler.vorschauZeichnen(context, context.mouseX, context.mouseY);
            }
        }

        super.render(context);
    }
}
