package braridor.bbs_mod.ui.framework.elements.input.keyframes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import braridor.bbs_mod.l10n.keys.IKey;

/**
 * A collapsible row over other rows of the dope sheet; it shows the keyframes of all channels
 * below it as one row.
 */
public class UIKeyframeGroup implements UIKeyframeElement
{
    public final IKey title;
    public final int color;
    public final List<UIKeyframeElement> children = new ArrayList<>();
    public boolean collapsed;

    /** A head row (a replay or camera layer) tinted blue. */
    public boolean kopf;
    /** The camera layer this row stands for, or -1; camera rows draw no keyframes. */
    public int kameraEbene = -1;
    /** Runs after a click on the row toggled it. */
    public Runnable onToggle;
    /** Stands for every channel of the dope sheet. */
    public boolean summary;
    /** Counter shown at the right when the direct channels hold no keyframes. */
    public String zaehler = "";
    /** Tint of the row, 0 for none. */
    public int labelFarbe;
    /** Eye icon: visible or not; null draws no eye. */
    public BooleanSupplier auge;

    public UIKeyframeGroup(IKey title, int color)
    {
        this.title = title;
        this.color = color;
    }

    public UIKeyframeGroup add(UIKeyframeElement element)
    {
        this.children.add(element);

        return this;
    }
}
