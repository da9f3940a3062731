/*
 * Builds the editor of one kind of form: a vertical icon strip on the left and its pages beside
 * it. Each registered page gets an icon button that shows it and hides every other page. All pages
 * share the area to the right of the strip. startEdit hands the form to every page and then shows
 * defaultPanel; if that is null or was never registered, every page stays hidden.
 */
package braridor.bbs_mod.ui.forms.editors.forms;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.forms.editors.panels.UIFormPanel;
import braridor.bbs_mod.ui.forms.editors.panels.UIGeneralFormPanel;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.buttons.UIIcon;
import braridor.bbs_mod.ui.utils.icons.Icon;
import braridor.bbs_mod.ui.utils.icons.Icons;

/**
 * The editor of one kind of form: a strip of icons on the left, one per page, and the open page
 * beside it. {@link #defaultPanel} opens first.
 */
public class UIForm<T extends Form> extends UIElement
{
    /**
     * The width in pixels of the icon column, which is also the size of each square button.
     */
    private static final int STRIP = 20;

    public UIFormPanel defaultPanel;
    public final List<UIFormPanel> panels = new ArrayList<>();
    public final UIElement icons = new UIElement();
    protected T form;

    public UIForm()
    {
        this.icons.relative(this).w(STRIP).h(1F).column(0).vertical();
        this.add(this.icons);
    }

    protected void registerPanel(UIFormPanel panel, IKey title, Icon icon)
    {
        UIIcon button = new UIIcon(icon, (b) -> this.showPanel(panel));

        button.tooltip(title);
        button.wh(STRIP, STRIP);
        // Each page starts right of the strip and takes the remaining width, so all pages overlap
        // in the same area.
        panel.relative(this).x(STRIP).w(1F, -STRIP).h(1F);
        // A page stays hidden until showPanel picks it.
        panel.setVisible(false);
        this.panels.add(panel);
        this.icons.add(button);
        this.add(panel);
    }

    /** The pages every form's editor has after its own. */
    protected void registerDefaultPanels()
    {
        this.registerPanel(new UIGeneralFormPanel(this), IKey.raw("General"), Icons.GEAR);
    }

    public void showPanel(UIFormPanel panel)
    {
        for (UIFormPanel other : this.panels)
        {
            // At most one page ends up visible: only the one that is identical to the argument.
            other.setVisible(other == panel);
        }
    }

    @SuppressWarnings("unchecked")
    public void startEdit(T form)
    {
        this.form = form;

        for (UIFormPanel panel : this.panels)
        {
            // Every page gets the form, even the hidden ones, so switching pages later needs no
            // refill.
            panel.startEdit(form);
        }

        this.showPanel(this.defaultPanel);
    }
}
