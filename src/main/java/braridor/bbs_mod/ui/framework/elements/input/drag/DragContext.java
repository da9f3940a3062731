package braridor.bbs_mod.ui.framework.elements.input.drag;

import braridor.bbs_mod.ui.utils.GizmoDrag;
import braridor.bbs_mod.utils.pose.Transform;

/**
 * What a drag strategy works on: the edited transform, the frame of the drag (camera and gizmo),
 * and where the new values go.
 */
public interface DragContext
{
    /** The camera and gizmo frame of the drag, or null when there is none. */
    GizmoDrag drag();

    /** The edited transform, or null. */
    Transform transform();

    /** Whether the values of this operation snap to their step now. */
    boolean shouldSnap(TransformOp op);

    void writeTranslate(float x, float y, float z);

    void writeRotate(float x, float y, float z);

    void writeScale(float x, float y, float z);
}
