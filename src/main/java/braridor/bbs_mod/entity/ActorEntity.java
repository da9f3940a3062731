package braridor.bbs_mod.entity;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.Form;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Darsteller eines Films: eine Entitaet, deren Aussehen eine Form bestimmt.
 */
public class ActorEntity extends LivingEntity implements IEntityFormProvider
{
    /** The replay this actor plays on the server, or null. */
    public Replay replay;

    private Form form;

    public ActorEntity(EntityType<? extends ActorEntity> type, Level level)
    {
        super(type, level);
    }

    @Override
    public Form getForm()
    {
        return this.form;
    }

    @Override
    public void setForm(Form form)
    {
        this.form = form;
    }
}
