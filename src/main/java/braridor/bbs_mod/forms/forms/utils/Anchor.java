package braridor.bbs_mod.forms.forms.utils;

/**
 * Where a form hangs: on the bone {@link #attachment} of the entity of replay {@link #replay}
 * (-1: on its own entity).
 */
public class Anchor
{
    public int replay = -1;
    public String attachment = "";
}
