package braridor.bbs_mod.ui.utils.resizers;

import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.Area;

/**
 * Computes an element's area. An element runs its resizer first, then the post resizer of its
 * flex (layouts place the children there), then resizes its children, then calls postApply of the
 * post resizer.
 */
public interface IResizer
{
    /** Writes the computed rectangle into area. */
    void apply(Area area);

    /** Runs after the children were resized (e.g. to fit the area around them). */
    default void postApply(Area area)
    {}

    /** A child was added to an element that uses this resizer as its post resizer. */
    default void add(UIElement parent, UIElement child)
    {}

    /** A child was removed from an element that uses this resizer as its post resizer. */
    default void remove(UIElement parent, UIElement child)
    {}

    int getX();

    int getY();

    int getW();

    int getH();
}
