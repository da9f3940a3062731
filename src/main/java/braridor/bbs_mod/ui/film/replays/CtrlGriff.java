package braridor.bbs_mod.ui.film.replays;

import braridor.bbs_mod.cubic.ik.RigCtrl;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.ui.film.ZeitleisteZweig;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.UIPropTransform;
import braridor.bbs_mod.utils.Pair;

/**
 * Das Ctrl-Greifen von Replay-Clips in der Timeline
 */
public class CtrlGriff
{
    /**
     * Set by merken. Cleared by release, by loslassen, or once a drag starts.
     */
    private boolean bereit;
    private int x;
    private int y;

    /**
     * Merkt sich, dass der nächste Widget-Klick ein Greif-Klick ist
     */
    public void merken(UIContext context)
    {
        this.bereit = true;
        // The press position is the origin for the drag distance.
        this.x = context.mouseX;
        this.y = context.mouseY;
    }

    /**
     * Die Maustaste gelöst - jetzt gilt kein Greif-Klick mehr
     */
    public void loslassen()
    {
        this.bereit = false;
    }

    /**
     * Beim Loslassen eines Greif-Klicks ohne Zug: wählt die gemerkte Form
     * bzw. den Transform aus
     */
    public boolean release(UIReplaysEditor editor, UIContext context, Pair<Form, String> pending)
    {
        // Read and cleared together, so one press is handled at most once.
        boolean widgetKlick = this.bereit;

        this.bereit = false;

        // Only the left button, 0, completes a grab.
        if (!widgetKlick || pending == null || context.mouseButton != 0)
        {
            return false;
        }

        // Without a name the transform property is picked instead of a form.
        if (pending.b == null || pending.b.isEmpty())
        {
            UIReplaysEditorUtils.pickProperty(editor.keyframeEditor, editor.filmPanel, "", "transform", true);

            return true;
        }

        // The cursor is restored around pickForm, so picking does not move the playhead.
        int tick = editor.filmPanel.getCursor();

        editor.pickForm(pending.a, pending.b);
        editor.filmPanel.setCursor(tick);
        UIReplaysEditorUtils.pickForm(editor.keyframeEditor, editor.filmPanel, pending.a, pending.b, true);

        return true;
    }

    /**
     * Sobald die Maus weit genug gezogen wurde, wählt die gemerkte Form aus
     * und startet Verschieben oder Drehen
     */
    public void foerdere(UIReplaysEditor editor, UIContext context)
    {
        if (!this.bereit || editor.pendingPick == null)
        {
            return;
        }

        // Squared distance against 9: dx 2, dy 2 gives 8, not yet a drag. dx 3, dy 0 gives 9, a
        // drag.
        int dx = context.mouseX - this.x;
        int dy = context.mouseY - this.y;

        /* Erst ab 3 Pixeln Abstand gilt es als Zug */
        if (dx * dx + dy * dy < 9)
        {
            return;
        }

        Pair<Form, String> pick = editor.pendingPick;

        // Cleared first, so later mouse moves do not pick again.
        this.bereit = false;
        editor.pendingPick = null;

        // Opened before picking, so the pick lands in the animation view.
        ZeitleisteZweig.animationOeffnen(editor.filmPanel);

        if (pick.b == null || pick.b.isEmpty())
        {
            UIReplaysEditorUtils.pickProperty(editor.keyframeEditor, editor.filmPanel, "", "transform", true);
        }
        else
        {
            editor.pickForm(pick.a, pick.b);
        }

        UIPropTransform transform = UIReplaysEditorUtils.getEditableTransform(editor.keyframeEditor);

        // Without an editable transform the pick stays, but no move starts.
        if (transform == null)
        {
            return;
        }

        // Locked controls are picked but not moved.
        if (RigCtrl.gesperrt(RigCtrl.fuerEntity(editor.filmPanel.getController().getCurrentEntity()), pick.b))
        {
            return;
        }

        // The rig decides whether dragging rotates or moves.
        if (RigCtrl.dragRotiert(RigCtrl.fuerEntity(editor.filmPanel.getController().getCurrentEntity()), pick.b))
        {
            transform.enableViewRotate(null, true);
        }
        else
        {
            transform.enableScreenTranslate(null, true);
        }
    }
}
