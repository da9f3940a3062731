package braridor.bbs_mod.forms.forms;

import braridor.bbs_mod.film.replays.ValueForm;
import braridor.bbs_mod.settings.values.core.ValueGroup;

/**
 * Ein Teil einer Form: eine Kind-Form, die an ihr haengt.
 */
public class BodyPart extends ValueGroup
{
    public final ValueForm form = new ValueForm("form");

    public BodyPart(String id)
    {
        super(id);

        this.add(this.form);
    }

    public Form getForm()
    {
        return this.form.get();
    }
}
