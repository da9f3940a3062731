package braridor.bbs_mod.forms.renderers.utils;

/**
 * The bone matrices a model renderer worked out on its last drawing.
 */
public class MatrixCache
{}
