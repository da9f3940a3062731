/*
 * Opens the undo history overlay and hooks it into docking. While the overlay is dragged,
 * zielSucher maps the mouse position to a dock target, and that target's drop zone is drawn in the
 * area panelFlaeche returns for its panel. When the drag ends over a target, the target is handed
 * to wunsch; with no target under the mouse, both callbacks return false.
 */
package braridor.bbs_mod.ui.film.utils.undo;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.film.dock.DropZonen;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.utils.undo.UndoManager;

/**
 * Verbindet das Historien-Overlay mit dem Andock-System.
 */
public final class UndoOverlayAndocken
{
    private UndoOverlayAndocken()
    {}

    /**
     * Oeffnet das Historien-Overlay und verbindet es mit den Andockzielen.
     * 
     * @param x x-Position fuer den Titel, bei {@code Integer.MIN_VALUE} bleibt die Standardposition
     * @param y y-Position fuer den Titel
     */
    public static void oeffnen(UIContext context, UndoManager<ValueGroup> manager,
        Supplier<ValueGroup> data, BiFunction<Integer, Integer, DropZonen.Ziel> zielSucher,
        Function<String, Area> panelFlaeche, Consumer<DropZonen.Ziel> wunsch, int x, int y)
    {
        UIUndoHistoryOverlay overlay = new UIUndoHistoryOverlay(UIKeys.FILM_HISTORY_TITLE, manager, data, null);

        overlay.andockRegler(new AndockRegler()
        {
            @Override
            public boolean vorschauZeichnen(UIContext ctx, int mouseX, int mouseY)
            {
                // The target is looked up afresh on every call, so the preview follows the mouse.
                DropZonen.Ziel ziel = zielSucher.apply(mouseX, mouseY);

                if (ziel == null)
                {
                    return false;
                }

                DropZonen.zeichnen(ctx, panelFlaeche.apply(ziel.panelId), ziel.zone);

                return true;
            }

            @Override
            public boolean zugEnde(int mouseX, int mouseY)
            {
                // Looked up again at drag end instead of reusing the last preview, so the drop
                // goes to the target under the final mouse position.
                DropZonen.Ziel ziel = zielSucher.apply(mouseX, mouseY);

                if (ziel == null)
                {
                    return false;
                }

                wunsch.accept(ziel);

                return true;
            }
        });

        UIOverlay.addOverlay(context, overlay, 200, 0.6F);

        /* Das Overlay erscheint an der angegebenen Position statt an der Standardposition */
        if (x != Integer.MIN_VALUE)
        {
            // getParent is used only after addOverlay has added the overlay; the parent is resized
            // before the title is moved to x and y.
            overlay.getParent().resize();
            overlay.titelZuPosition(x, y);
        }
    }
}
