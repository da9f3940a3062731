package braridor.bbs_mod.ui.film.controller;

import braridor.bbs_mod.ui.film.replays.UIReplaysEditorUtils;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.UIPropTransform;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeEditor;
import braridor.bbs_mod.ui.utils.GizmoInteraction;

/**
 * Zug-Hilfe: zeichnet die Gizmo-Hervorhebung und die Zahlen-Anzeige, aber nur
 * beim vollen Gizmo oder waehrend ein Rig aktiv ist und ein Transform-Zug laeuft.
 */
public final class ZugHilfe
{
    private ZugHilfe()
    {}

    /**
     * @param gizmo          das Interaktions-Werkzeug
     * @param context        der UI-Kontext des aktuellen Frames
     * @param vollesGizmo    true, wenn das volle Gizmo gezeichnet werden soll
     * @param rigAktiv       true, wenn ein Rig gewaehlt ist
     * @param keyframes      der aktive Keyframe-Editor
     */
    public static void zeichne(GizmoInteraction gizmo, UIContext context, boolean vollesGizmo,
        boolean rigAktiv, UIKeyframeEditor keyframes)
    {
        // The highlight is drawn only for the full gizmo (its picking pass ran before). The readout
        // branch below can also run without it.
        if (vollesGizmo)
        {
            gizmo.renderSphereHighlight(context);
        }

        // During a rig transform drag the readout is drawn even when the full gizmo is off.
        if (vollesGizmo || (rigAktiv && zieht(keyframes)))
        {
            gizmo.renderReadout(context);
        }
    }

    /** Laeuft gerade ein Transform-Zug? */
    private static boolean zieht(UIKeyframeEditor keyframes)
    {
        // A missing editable transform counts as not dragging.
        UIPropTransform editable = UIReplaysEditorUtils.getEditableTransform(keyframes);

        return editable != null && editable.isEditing();
    }
}
