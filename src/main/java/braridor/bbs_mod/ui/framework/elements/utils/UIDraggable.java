package braridor.bbs_mod.ui.framework.elements.utils;

import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * A draggable divider element (the keyframe editor's zone report looks for visible ones).
 */
public class UIDraggable extends UIElement
{}
