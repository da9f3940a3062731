package braridor.bbs_mod.forms.entities;

/**
 * Entitaet, die eine Form traegt.
 */
public interface IEntity
{
    double getX();

    double getY();

    double getZ();
}
