package braridor.bbs_mod.ui.framework.elements.input.keyframes;

import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * The view of the keyframe channels (the dope sheet).
 */
public class UIKeyframes extends UIElement
{}
