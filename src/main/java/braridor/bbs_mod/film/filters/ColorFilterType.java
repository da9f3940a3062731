/*
 * Lists the supported filter types. Each has the id saved in data, the integer passed to the
 * shader as the filter type, and its ordered parameters with the value at which each leaves the
 * image neutral.
 */
package braridor.bbs_mod.film.filters;

import java.util.List;

public enum ColorFilterType
{
    EXPOSURE("exposure", 0, new Parameter("exposure", 0F)),
    BRIGHTNESS_CONTRAST("brightness_contrast", 1, new Parameter("brightness", 0F), new Parameter("contrast", 1F)),
    HUE_SATURATION("hue_saturation", 2, new Parameter("hue", 0F), new Parameter("saturation", 1F)),
    TEMPERATURE_TINT("temperature_tint", 3, new Parameter("temperature", 0F), new Parameter("tint", 0F)),
    LEVELS("levels", 4, new Parameter("black_point", 0F), new Parameter("white_point", 1F), new Parameter("gamma", 1F)),
    VIBRANCE("vibrance", 5, new Parameter("vibrance", 0F));

    /**
     * Cached once because values() builds a new array on every call.
     */
    private static final List<ColorFilterType> TYPES = List.of(values());

    public final String id;
    public final int shaderId;
    public final List<Parameter> parameters;

    /**
     * Linear search by saved id; an unknown or null id returns null, which callers treat as an
     * unknown type.
     */
    public static ColorFilterType fromId(String id)
    {
        for (ColorFilterType type : TYPES)
        {
            if (type.id.equals(id))
            {
                return type;
            }
        }

        return null;
    }

    private ColorFilterType(String id, int shaderId, Parameter... parameters)
    {
        this.id = id;
        this.shaderId = shaderId;
        this.parameters = List.of(parameters);
    }

    /**
     * neutral is both the starting value of a new setting and the value isActive compares against.
     */
    public static record Parameter(String id, float neutral)
    {}
}
