package braridor.bbs_mod.film.replays;

import java.util.UUID;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.camera.data.ValuePoint;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.clips.Clips;

/**
 * Ein Darsteller im Film: Form, Bewegung (Keyframes), animierte Form-Eigenschaften und
 * aufgezeichnete Aktionen.
 */
public class Replay extends ValueGroup
{
    /** Stabile Kennung ueber Umbenennen und Umsortieren hinweg. */
    public final ValueString uuid = new ValueString("uuid", "");
    public final ValueForm form = new ValueForm("form");
    public final ReplayKeyframes keyframes = new ReplayKeyframes("keyframes");
    public final ReplayProperties properties = new ReplayProperties("properties");
    public final Clips actions = new Clips("actions", BBSMod.getFactoryActionClips());

    public final ValueBoolean enabled = new ValueBoolean("enabled", true);
    public final ValueString label = new ValueString("label", "");
    /** RGB-Farbe des Namens in Listen und Spuren; 0 = keine. */
    public final ValueInt labelColor = new ValueInt("label_color", 0).color();
    public final ValueString nameTag = new ValueString("name_tag", "");
    /** Ordner/Gruppe in der Replay-Liste. */
    public final ValueString category = new ValueString("category", "");
    /** Eintrag, der nur andere Replays gruppiert. */
    public final ValueBoolean isGroup = new ValueBoolean("is_group", false);

    /** Wird als Darsteller-Entitaet in die Welt gesetzt. */
    public final ValueBoolean actor = new ValueBoolean("actor", false);
    /** Ego-Perspektive beim Aufnehmen und Abspielen. */
    public final ValueBoolean fp = new ValueBoolean("fp", false);
    /** Position relativ zum Start der Aufnahme statt absolut in der Welt. */
    public final ValueBoolean relative = new ValueBoolean("relative", false);
    /** Laenge einer Schleife in Ticks; 0 = keine Schleife. */
    public final ValueInt looping = new ValueInt("looping", 0, 0, Integer.MAX_VALUE);

    public final ValueBoolean shadow = new ValueBoolean("shadow", true);
    /** Schatten folgt der Verschiebung der Form. */
    public final ValueBoolean shadowFollow = new ValueBoolean("shadow_follow", false);
    public final ValuePoint shadowOffset = new ValuePoint("shadow_offset", new Point(0, 0, 0));

    /** Nur in der Vorschau des Editors sichtbar, nie als Darsteller oder im Export. */
    public final ValueBoolean nurVorschau = new ValueBoolean("nur_vorschau", false);

    public Replay(String id)
    {
        super(id);

        this.add(this.uuid);
        this.add(this.form);
        this.add(this.keyframes);
        this.add(this.properties);
        this.add(this.actions);
        this.add(this.enabled);
        this.add(this.label);
        this.add(this.labelColor);
        this.add(this.nameTag);
        this.add(this.category);
        this.add(this.isGroup);
        this.add(this.actor);
        this.add(this.fp);
        this.add(this.relative);
        this.add(this.looping);
        this.add(this.shadow);
        this.add(this.shadowFollow);
        this.add(this.shadowOffset);
        this.add(this.nurVorschau);

        this.uuid.set(UUID.randomUUID().toString());
    }

    /**
     * Anzeigename: das Label, sonst der Name der Form, sonst "Replay".
     */
    public String getName()
    {
        if (!this.label.get().isEmpty())
        {
            return this.label.get();
        }

        Form form = this.form.get();

        return form == null ? "Replay" : form.getDisplayName();
    }

    /**
     * Tick im Replay fuer einen Film-Tick: bei einer Schleife der Rest nach der Schleifenlaenge.
     */
    public int getTick(int tick)
    {
        int looping = this.looping.get();

        return looping > 0 ? tick % looping : tick;
    }
}
