package braridor.bbs_mod.ui.framework.elements.input.keyframes.factories;

import braridor.bbs_mod.ui.film.FilmAutoKey;
import braridor.bbs_mod.ui.framework.elements.input.UIPropTransform;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.pose.Transform;

/**
 * Transform-Felder eines Keyframes. Mit Auto-Key zeigen sie den Wert am Abspielkopf, und eine
 * Aenderung setzt dort einen Keyframe.
 */
public class UIKeyframePropTransform extends UIPropTransform
{
    private final Keyframe<Transform> keyframe;
    private final UIKeyframes view;

    public UIKeyframePropTransform(Keyframe<Transform> keyframe, UIKeyframes view)
    {
        super(null);

        this.keyframe = keyframe;
        this.view = view;
        this.refillTransform();
    }

    @Override
    protected void transformChanged(Transform transform)
    {
        UIKeyframeSheet sheet = this.view.getGraph().getSheet(this.keyframe);

        if (FilmAutoKey.isEditing(this) && sheet != null)
        {
            sheet.channel.insert(this.view.getCursorTick(), transform.copy());
        }
        else
        {
            this.keyframe.setValue(transform.copy(), true);
        }

        this.view.changed();
    }

    /** Fuellt die Felder neu: mit dem Wert, den Auto-Key gerade zeigt, sonst dem des Keyframes. */
    public void refillTransform()
    {
        this.setTransform(FilmAutoKey.transform(this, this.keyframe.getValue()).copy());
    }
}
