package braridor.bbs_mod.ui.framework.elements.input.keyframes;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.ui.utils.icons.Icon;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

/**
 * One channel row of the dope sheet: the channel, its title and colour, the form property it
 * animates (null for the replay's own channels) and its selected keyframes.
 */
public class UIKeyframeSheet implements UIKeyframeElement
{
    public final String id;
    public final IKey title;
    public final int color;
    public final KeyframeChannel channel;
    public final BaseValue property;
    public final KeyframeSelection selection = new KeyframeSelection(this);

    /** A head row of a group of sheets: channel search leaves it standing. */
    public boolean groupHeader;

    private Icon icon;

    public UIKeyframeSheet(String id, IKey title, int color, KeyframeChannel channel, BaseValue property)
    {
        this.id = id;
        this.title = title;
        this.color = color;
        this.channel = channel;
        this.property = property;
    }

    public UIKeyframeSheet icon(Icon icon)
    {
        this.icon = icon;

        return this;
    }

    public Icon getIcon()
    {
        return this.icon;
    }
}
