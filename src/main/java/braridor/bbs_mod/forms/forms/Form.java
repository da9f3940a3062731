package braridor.bbs_mod.forms.forms;

import java.util.List;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.forms.forms.utils.Anchor;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.utils.BodyParts;
import braridor.bbs_mod.forms.forms.utils.ValueAnchor;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.core.ValueTransform;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.utils.pose.Transform;

/**
 * Gestalt einer Entitaet; ihre Eigenschaften sind Werte.
 */
public abstract class Form extends ValueGroup
{
    public final ValueBoolean visible = new ValueBoolean("visible", true);
    /** The name the user gave the form (empty: none). */
    public final ValueString name = new ValueString("name", "");
    public final ValueFloat lighting = new ValueFloat("lighting", 1F, 0F, 1F);
    public final ValueTransform transform = new ValueTransform("transform", new Transform());

    /** Eigene Trefferflaeche statt der des Spiels. */
    public final ValueBoolean hitbox = new ValueBoolean("hitbox");
    public final ValueFloat hitboxWidth = new ValueFloat("hitbox_width", 0.5F, 0F, 64F);
    public final ValueFloat hitboxHeight = new ValueFloat("hitbox_height", 1.8F, 0F, 64F);
    public final ValueFloat hitboxSneakMultiplier = new ValueFloat("hitbox_sneak_multiplier", 0.9F, 0F, 1F);

    /** An dieser Form haengende Kind-Formen. */
    public final BodyParts parts = new BodyParts("parts");

    /** Der Knochen einer anderen Replay-Entitaet, an dem diese Form haengt. */
    public final ValueAnchor anchor = new ValueAnchor("anchor", new Anchor());

    /** The renderer the client made for this form (see FormUtilsClient); null until it is asked for. */
    public Object renderer;

    public Form()
    {
        super("");

        this.add(this.visible);
        this.add(this.name);
        this.add(this.lighting);
        this.add(this.transform);
        this.add(this.hitbox);
        this.add(this.hitboxWidth);
        this.add(this.hitboxHeight);
        this.add(this.hitboxSneakMultiplier);
        this.add(this.parts);
        this.add(this.anchor);
    }

    /** Advances the form's own per-tick state with the entity that wears it; a plain form keeps none. */
    public void update(IEntity entity)
    {}

    /**
     * Der Schluessel, unter dem die Art dieser Form registriert ist (z. B. <code>bbs:model</code>).
     */
    public String getFormId()
    {
        Link type = BBSMod.getForms() == null ? null : BBSMod.getForms().getType(this.getClass());

        return type == null ? "" : type.toString();
    }

    /**
     * Ein Kind-Wert; ein Teil wird ueber seinen Index erreicht (Pfade wie {@code 0/paused} nennen
     * Werte seiner Form).
     */
    @Override
    public BaseValue get(String id)
    {
        BaseValue value = super.get(id);

        if (value != null || !id.matches("\\d+"))
        {
            return value;
        }

        List<BodyPart> parts = this.parts.getAllTyped();
        int index = Integer.parseInt(id);

        return index < parts.size() ? parts.get(index).getForm() : null;
    }

    public String getFormIdOrName()
    {
        String id = this.getFormId();

        return id.isEmpty() ? this.getClass().getSimpleName() : id;
    }

    public String getDisplayName()
    {
        String id = this.getFormId();

        return id.substring(id.indexOf(':') + 1);
    }
}
