/*
 * Routes input to a UIPropTransform while it is editing and, each frame, advances its drag and
 * updates the shared pointer, axis-line and strand feedback. Left and right clicks accept or
 * reject the edit, Enter and Escape do so only while the panel is hidden, and middle-button
 * presses and releases go to the transform's middle-click axis picker. aufSchirm decides whether
 * the panel counts as on screen and gates middle clicks, keys and drag updates. removeFromParent
 * clears the static feedback state that render sets.
 */
package braridor.bbs_mod.ui.framework.elements.input;

import java.util.function.Supplier;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.drag.TransformOp;
import braridor.bbs_mod.ui.framework.elements.input.drag.TransformStraehne;
import braridor.bbs_mod.ui.framework.elements.input.drag.TransformZeiger;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.GizmoAchsenLinien;
import braridor.bbs_mod.ui.utils.GizmoDrag;
import org.lwjgl.glfw.GLFW;

public class UITransformHandler extends UIElement
{
    private UIPropTransform transform;

    public UITransformHandler(UIPropTransform transform)
    {
        this.transform = transform;
    }

    /** {@code true}, wenn das Element und alle seine Vorfahren sichtbar sind
    ({@link Area#isInside} prueft nur Geometrie, kein isVisible). */
    public static boolean aufSchirm(UIElement fuer)
    {
        // Walks up through getParent until null, so a single hidden ancestor makes the result
        // false.
        for (UIElement sicht = fuer; sicht != null; sicht = sicht.getParent())
        {
            if (!sicht.isVisible())
            {
                return false;
            }
        }

        return true;
    }

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        if (this.transform.isEditing())
        {
            // Button 0 accepts and button 1 rejects wherever the pointer is, so these clicks never
            // reach the panel or super while editing.
            if (context.mouseButton == 0)
            {
                this.transform.acceptChanges();

                return true;
            }
            else if (context.mouseButton == 1)
            {
                this.transform.rejectChanges();

                return true;
            }
            else
            {
                /* Liegt die Maus ueber dem sichtbaren Panel, gehoert der Klick dem Panel. */
                boolean ueberPanel = aufSchirm(this.transform)
                    && this.transform.area.isInside(context);

                /* Achsenwahl mit der Mittelmaustaste (Bearbeitung laeuft) */
                if (!ueberPanel
                    && this.transform.middleAxis.maustasteGedrueckt(context.mouseButton, context.mouseX, context.mouseY))
                {
                    // Reached only when maustasteGedrueckt accepts the press, which needs button
                    // 2, the middle-click setting and a running edit; each accepted press toggles
                    // the selection.
                    return true;
                }
            }
        }

        return super.subMouseClicked(context);
    }

    @Override
    protected boolean subKeyPressed(UIContext context)
    {
        // While the panel is visible, Enter and Escape pass on to super.
        if (this.transform.isEditing() && !aufSchirm(this.transform))
        {
            if (context.isPressed(GLFW.GLFW_KEY_ENTER))
            {
                this.transform.acceptChanges();

                return true;
            }
            else if (context.isPressed(GLFW.GLFW_KEY_ESCAPE))
            {
                this.transform.rejectChanges();

                return true;
            }
        }

        return super.subKeyPressed(context);
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        // Releasing the middle button while selecting also ends the selection, so holding the
        // button works as well as a second click.
        if (this.transform.middleAxis.maustasteLosgelassen(context.mouseButton))
        {
            return true;
        }

        return super.subMouseReleased(context);
    }

    @Override
    protected boolean subMouseScrolled(UIContext context)
    {
        if (this.transform.scrollDrag(context))
        {
            return true;
        }

        // Scroll that scrollDrag does not use only updates the trackpad amplifier, and the event
        // is reported as handled either way, so super never sees it.
        UITrackpad.updateAmplifier(context);

        return true;
    }

    @Override
    public boolean canBeRendered(Area viewport)
    {
        // Always true, so render runs whatever the viewport.
        return true;
    }

    @Override
    public void removeFromParent()
    {
        super.removeFromParent();

        /* Zeiger und Achsenlinien enden mit dem Handler. */
        TransformZeiger.zuruecksetzen();
        GizmoAchsenLinien.setVoransicht(false);
        GizmoAchsenLinien.setFrisch(null);
    }

    @Override
    public void render(UIContext context)
    {
        super.render(context);

        Messpunkt.zaehle("handler.render");

        /* Ziehen nur bei verborgenem Panel und ohne laufende Zahleneingabe aktualisieren */
        if (this.transform.isEditing()
            && !aufSchirm(this.transform)
            && !this.transform.numeric.isActive()
            && this.transform.checker.isTime())
        {
            this.transform.updateDrag(context);
        }

        /* Zeiger und Achsenlinien nur bei aktivem Blender-Feedback waehrend der Bearbeitung */
        boolean an = BBSSettings.transformBlenderFeedback.get();
        boolean editing = this.transform.isEditing();
        boolean mmbWahl = editing && this.transform.middleAxis.istWaehlend();
        // Null clears the pointer when feedback is off or no edit runs, e.g. in the first frame
        // after acceptChanges.
        TransformZeiger.setzen(an && editing ? this.transform.getOp() : null);

        /* Vorschau der Achsenlinie, solange mit der Mittelmaustaste gewaehlt wird */
        GizmoAchsenLinien.setVoransicht(mmbWahl);

        /* Hilfslinie fuer alle Operationen ausser Verschieben */
        boolean helpline = this.transform.getOp() != TransformOp.TRANSLATE;

        if (an && editing)
        {
            Supplier<GizmoDrag> pick = this.transform.axisPickDragSupplier;
            // A pick supplier takes precedence over transform.drag; if it yields null, setFrisch
            // gets null while the strand below still falls back to transform.drag.
            GizmoDrag zug = pick != null ? pick.get() : this.transform.drag;

            GizmoAchsenLinien.setFrisch(zug);

            /* Straehne bei Hilfslinie oder laufender Mittelklick-Wahl */
            if (helpline || mmbWahl)
            {
                // The last argument is true only for TRANSLATE, which reaches this call only
                // during a middle-click selection.
                TransformStraehne.zeichnen(context, zug != null ? zug : this.transform.drag, !helpline);
            }
        }
    }
}
