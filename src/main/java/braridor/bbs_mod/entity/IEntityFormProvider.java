package braridor.bbs_mod.entity;

import braridor.bbs_mod.forms.forms.Form;

/**
 * Entitaet, deren Aussehen eine Form bestimmt.
 */
public interface IEntityFormProvider
{
    Form getForm();

    void setForm(Form form);
}
