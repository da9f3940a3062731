package braridor.bbs_mod.cubic.model;

import braridor.bbs_mod.utils.pose.Transform;

/**
 * Where a model carries an item or armour piece: the group it hangs from and its offset there.
 */
public class ArmorSlot
{
    /** The model group the item follows; empty puts it on no group. */
    public String group = "";
    public final Transform transform = new Transform();
}
