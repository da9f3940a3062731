package braridor.bbs_mod.ui.framework.elements;

import braridor.bbs_mod.ui.framework.UIContext;

/**
 * A node of the UI tree. The input methods return the element that handled the event, or null
 * when nothing in this subtree took it.
 */
public interface IUIElement
{
    void resize();

    boolean isVisible();

    /** Visible and enabled: takes input. */
    boolean isEnabled();

    IUIElement mouseClicked(UIContext context);

    IUIElement mouseScrolled(UIContext context);

    IUIElement mouseReleased(UIContext context);

    IUIElement keyPressed(UIContext context);

    IUIElement textInput(UIContext context);

    void render(UIContext context);
}
