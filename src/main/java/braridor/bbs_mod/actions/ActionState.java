package braridor.bbs_mod.actions;

/**
 * What the film panel tells the integrated server's action player to do.
 */
public enum ActionState
{
    RESTART
}
