package braridor.bbs_mod.cubic.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueInt;

/**
 * A model's own settings: its tint, its pose group and where it carries held items and armour.
 */
public class ModelConfig
{
    /** Tint (ARGB) of the whole model. */
    public final ValueInt color = new ValueInt("color", 0xFFFFFFFF);
    /** The pose group whose bones the model shares (empty: the model's own id). */
    public final ValueString poseGroup = new ValueString("pose_group", "");

    private final List<ArmorSlot> itemsMain = new ArrayList<>();
    private final List<ArmorSlot> itemsOff = new ArrayList<>();
    private final Map<String, ArmorSlot> armorSlots = new HashMap<>();

    /** Slots for the main-hand item. */
    public List<ArmorSlot> getItemsMain()
    {
        return this.itemsMain;
    }

    /** Slots for the off-hand item. */
    public List<ArmorSlot> getItemsOff()
    {
        return this.itemsOff;
    }

    /** Armour slots by the armour piece's name. */
    public Map<String, ArmorSlot> getArmorSlots()
    {
        return this.armorSlots;
    }
}
