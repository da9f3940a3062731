package braridor.bbs_mod.ui.framework.elements.input.drag;

/**
 * The frame whose axes a transform drag is locked to: the world's.
 */
public enum TransformSpace
{
    GLOBAL
}
