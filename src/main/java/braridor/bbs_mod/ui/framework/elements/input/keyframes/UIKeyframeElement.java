package braridor.bbs_mod.ui.framework.elements.input.keyframes;

/**
 * A row of the dope sheet: a channel ({@link UIKeyframeSheet}) or a group of rows
 * ({@link UIKeyframeGroup}).
 */
public interface UIKeyframeElement
{}
