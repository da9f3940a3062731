package braridor.bbs_mod.ui.utils;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.utils.UILabel;

/**
 * Shortcuts for common layouts.
 */
public final class UI
{
    /** Height of a row made by {@link #row}. */
    public static final int ROW_HEIGHT = 20;

    private UI()
    {}

    /** A scroll view stacking the elements, margin apart, padding from its edges. */
    public static UIScrollView scrollView(int margin, int padding, UIElement... elements)
    {
        UIScrollView view = new UIScrollView();

        view.column(margin).vertical().stretch().scroll().padding(padding);
        view.add(elements);

        return view;
    }

    /** An element stacking the elements 5 pixels apart; as tall as they are. */
    public static UIElement column(UIElement... elements)
    {
        return column(5, elements);
    }

    public static UIElement column(int margin, UIElement... elements)
    {
        UIElement element = new UIElement();

        element.column(margin).vertical().stretch();
        element.add(elements);

        return element;
    }

    /** A row of the elements side by side, sharing the width, 5 pixels apart. */
    public static UIElement row(UIElement... elements)
    {
        return row(5, elements);
    }

    public static UIElement row(int margin, UIElement... elements)
    {
        UIElement element = new UIElement();

        element.row(margin);
        element.h(ROW_HEIGHT);
        element.add(elements);

        return element;
    }

    public static UILabel label(IKey label)
    {
        return new UILabel(label);
    }

    /** A label on the left half and the element on the right half. */
    public static UIElement labelRow(IKey label, UIElement element)
    {
        return row(label(label), element);
    }
}
