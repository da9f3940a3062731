package braridor.bbs_mod.ui.framework.elements.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.utils.Pair;

/**
 * What a picking pass drew under which index: whatever is drawn takes {@link #objectIndex} as its
 * colour, and {@link #addPicking} notes the form (and bone) behind that index. Indices 1 to
 * {@link #GIZMO_HANDLES} are the gizmo's handles, so forms count on from after them.
 */
public class StencilMap
{
    public static final int GIZMO_HANDLES = 19;

    public int objectIndex;
    /** Bones that may be picked (null: every bone). */
    public Set<String> allowedBones;
    public final Map<Integer, Pair<Form, String>> picking = new HashMap<>();

    /** Whether every entry takes an index of its own (else entries share the current one). */
    private boolean increment;

    /** Starts a new pass: no entries, the first index after the gizmo's handles. */
    public void setup()
    {
        this.objectIndex = GIZMO_HANDLES + 1;
        this.allowedBones = null;
        this.increment = false;
        this.picking.clear();
    }

    public void setIncrement(boolean increment)
    {
        this.increment = increment;
    }

    public void addPicking(Form form, String bone)
    {
        this.picking.put(this.objectIndex, new Pair<>(form, bone));

        if (this.increment)
        {
            this.objectIndex += 1;
        }
    }

    /** Widgets come next: each takes an index of its own, after the one already in use. */
    public void widgetBeginn()
    {
        if (this.picking.containsKey(this.objectIndex))
        {
            this.objectIndex += 1;
        }

        this.increment = true;
    }
}
