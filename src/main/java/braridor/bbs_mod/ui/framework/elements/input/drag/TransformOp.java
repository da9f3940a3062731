package braridor.bbs_mod.ui.framework.elements.input.drag;

/**
 * What a transform drag changes: the translation, the rotation or the scale.
 */
public enum TransformOp
{
    TRANSLATE, ROTATE, SCALE
}
