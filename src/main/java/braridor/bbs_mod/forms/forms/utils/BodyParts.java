package braridor.bbs_mod.forms.forms.utils;

import java.util.List;

import braridor.bbs_mod.forms.forms.BodyPart;
import braridor.bbs_mod.settings.values.core.ValueList;

/**
 * Die Teile einer Form: an ihr haengende Kind-Formen, in ihrer Reihenfolge.
 */
public class BodyParts extends ValueList<BodyPart>
{
    public BodyParts(String id)
    {
        super(id);
    }

    public List<BodyPart> getAllTyped()
    {
        return this.getList();
    }

    @Override
    protected BodyPart create(String id)
    {
        return new BodyPart(id);
    }
}
