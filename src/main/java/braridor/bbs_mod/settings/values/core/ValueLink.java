package braridor.bbs_mod.settings.values.core;

import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;

public class ValueLink extends BaseValueBasic<Link>
{
    public ValueLink(String id, Link value)
    {
        super(id, value);
    }
}
