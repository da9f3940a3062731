package braridor.bbs_mod.obj.shapes;

import java.util.HashMap;
import java.util.Map;

/**
 * Gewicht je Shape-Key eines Modells, nach Name.
 */
public class ShapeKeys
{
    public final Map<String, Float> shapeKeys = new HashMap<>();
}
