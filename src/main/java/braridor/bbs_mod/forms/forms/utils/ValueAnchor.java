/*
 * Stores an Anchor as a map: toData writes replay and attachment under those keys, and fromData
 * builds a new Anchor from such a map, falling back to -1 and an empty string for missing keys.
 */
package braridor.bbs_mod.forms.forms.utils;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;

/**
 * Wert mit einem Anker; gespeichert als {"replay": int, "attachment": string}.
 */
public class ValueAnchor extends BaseValueBasic<Anchor>
{
    public ValueAnchor(String id, Anchor value)
    {
        super(id, value);
    }

    @Override
    public BaseType toData()
    {
        MapType map = new MapType();

        map.putInt("replay", this.value.replay);
        map.putString("attachment", this.value.attachment);

        return map;
    }

    @Override
    public void fromData(BaseType data)
    {
        // Data that is not a map is ignored, so the previous anchor stays.
        if (BaseType.isMap(data))
        {
            Anchor anchor = new Anchor();

            anchor.replay = data.asMap().getInt("replay", -1);
            anchor.attachment = data.asMap().getString("attachment", "");
            this.value = anchor;
        }
    }
}
