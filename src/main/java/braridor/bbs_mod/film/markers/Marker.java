/*
 * A named point on the timeline, made of a tick, a label, an ARGB color and an identifier string.
 * Each value is registered as a child of the group so it is stored and loaded with it.
 */
package braridor.bbs_mod.film.markers;

import java.util.UUID;

import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueInt;

/**
 * Benannter "Versatzstück-Startpunkt" auf der Timeline
 */
public class Marker extends ValueGroup
{
    public static final int DEFAULT_COLOR = 0xFF4EC1FF;

    public final ValueInt tick = new ValueInt("tick", 0);
    public final ValueString label = new ValueString("label", "");

    public final ValueInt color = new ValueInt("color", DEFAULT_COLOR).colorAlpha();

    /**
     * Stabile Identität über Label-/Reihenfolge-Änderungen hinweg
     */
    public final ValueString uuid = new ValueString("uuid", "");

    public Marker(String id)
    {
        super(id);

        this.add(this.tick);
        this.add(this.label);
        this.add(this.color);
        this.add(this.uuid);

        // A fresh random identifier is set on each construction, so two markers built here get
        // different values even when their label and tick match.
        this.uuid.set(UUID.randomUUID().toString());
    }
}
