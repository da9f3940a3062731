package braridor.bbs_mod.selectors;

/**
 * Something (an entity) that has an owner of its selector state, kept current each tick.
 */
public interface ISelectorOwnerProvider
{
    Owner getOwner();

    interface Owner
    {
        void update();
    }
}
