package braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs;

/**
 * What part of a keyframe a hit found.
 */
public enum KeyframeType
{
    REGULAR
}
