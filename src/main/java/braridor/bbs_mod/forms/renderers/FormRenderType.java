package braridor.bbs_mod.forms.renderers;

/**
 * Where a form is drawn: on an entity in the level, or in an editor preview.
 */
public enum FormRenderType
{
    ENTITY, PREVIEW, ITEM, ITEM_FP, ITEM_TP, ITEM_INVENTORY, MODEL_BLOCK
}
