package braridor.bbs_mod.ui.framework.elements;

import braridor.bbs_mod.ui.framework.UIContext;

/**
 * An element that can hold the keyboard focus (a text field). While something is focused, the
 * editor's keybinds stay quiet.
 */
public interface IFocusedUIElement
{
    boolean isFocused();

    void focus(UIContext context);

    void unfocus(UIContext context);
}
