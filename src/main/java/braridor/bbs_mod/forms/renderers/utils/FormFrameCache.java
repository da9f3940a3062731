package braridor.bbs_mod.forms.renderers.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Data worked out once per drawing pass (e.g. bone matrices of a form), dropped by {@link #reset()}
 * when the next pass starts.
 */
public class FormFrameCache
{
    private final Map<Object, Object> values = new HashMap<>();

    public void reset()
    {
        this.values.clear();
    }
}
