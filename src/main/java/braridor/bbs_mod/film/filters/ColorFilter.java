/*
 * Holds one color filter as a settings group: a hidden type id, an enabled flag, a strength, and a
 * settings group whose float children are built from the type's parameter list. Changing the type
 * through fromData rebuilds those children at their neutral values before stored values are
 * applied. Data for an unknown type keeps its settings map aside and writes it back out, so
 * loading and saving keep it.
 */
package braridor.bbs_mod.film.filters;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.data.types.StringType;
import braridor.bbs_mod.settings.values.base.BaseValueGroup;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;

public class ColorFilter extends ValueGroup
{
    public final ValueString type = new ValueString("type", "");
    public final ValueBoolean enabled = new ValueBoolean("enabled", true);
    public final ValueFloat strength = new ValueFloat("strength", 1F);
    public final ValueGroup settings = new ValueGroup("settings");

    /**
     * Raw settings data kept only when the loaded type id matched no ColorFilterType; null
     * otherwise.
     */
    private BaseType unknownSettings;

    public ColorFilter(String id, ColorFilterType type)
    {
        super(id);

        this.type.invisible();

        this.add(this.type);
        this.add(this.enabled);
        this.add(this.strength);
        this.add(this.settings);
        // A null type gives an empty id, which matches no type, so settings start empty.
        this.setup(type == null ? "" : type.id);
    }

    public ColorFilterType getType()
    {
        return ColorFilterType.fromId(this.type.get());
    }

    /**
     * Resets settings to one ValueFloat per parameter at its neutral value and drops any kept
     * unknown settings, so earlier values are lost.
     */
    private void setup(String id)
    {
        this.type.fromData(new StringType(id));
        this.settings.removeAll();
        this.unknownSettings = null;

        ColorFilterType type = this.getType();

        if (type != null)
        {
            for (ColorFilterType.Parameter parameter : type.parameters)
            {
                this.settings.add(new ValueFloat(parameter.id(), parameter.neutral()));
            }
        }
    }

    public float getParameter(int index)
    {
        ColorFilterType type = this.getType();

        // Indexes past the type's parameter count read 0; for example, EXPOSURE has one parameter,
        // so indexes 1 and 2 give 0. A NaN or infinite stored value falls back to the parameter's
        // neutral value.
        if (type == null || index >= type.parameters.size())
        {
            return 0F;
        }

        ColorFilterType.Parameter parameter = type.parameters.get(index);
        float value = ((ValueFloat) this.settings.get(parameter.id())).get();

        return Float.isFinite(value) ? value : parameter.neutral();
    }

    public float getStrength()
    {
        float strength = this.strength.get();

        return Float.isFinite(strength) ? strength : 0F;
    }

    public boolean isActive()
    {
        ColorFilterType type = this.getType();

        // A filter is active only when it is enabled, of a known type, with nonzero strength, and
        // has at least one parameter off its neutral value. LEVELS at 0, 1, 1 is therefore
        // inactive.
        if (!this.enabled.get() || this.getStrength() == 0F || type == null)
        {
            return false;
        }

        for (int i = 0; i < type.parameters.size(); i++)
        {
            if (this.getParameter(i) != type.parameters.get(i).neutral())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void copy(BaseValueGroup group)
    {
        // Copying goes through data so the type-dependent settings are rebuilt for this group.
        this.fromData(group.toData());
    }

    @Override
    public BaseType toData()
    {
        MapType data = (MapType) super.toData();

        if (this.unknownSettings != null)
        {
            data.put("settings", this.unknownSettings.copy());
        }

        return data;
    }

    @Override
    public void fromData(BaseType data)
    {
        if (!BaseType.isMap(data))
        {
            return;
        }

        String type = data.asMap().getString("type");

        // setup must run before super.fromData so the settings group already has the children that
        // the new type's values are read into.
        if (!this.type.get().equals(type))
        {
            this.setup(type);
        }

        super.fromData(data);

        // Only an unknown type keeps the raw settings map, so toData can write it back unchanged.
        if (this.getType() == null && data.asMap().has("settings"))
        {
            this.unknownSettings = data.asMap().get("settings").copy();
        }
    }
}
