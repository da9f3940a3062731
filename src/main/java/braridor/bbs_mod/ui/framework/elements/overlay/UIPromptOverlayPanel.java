package braridor.bbs_mod.ui.framework.elements.overlay;

import java.util.function.Consumer;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;

import org.lwjgl.glfw.GLFW;

/**
 * Asks for one line of text: Enter or the button closes the panel and hands the text on. The
 * field takes the focus when the panel is first drawn (a click that opened it would take it away
 * again).
 */
public class UIPromptOverlayPanel extends UIOverlayPanel
{
    public final UITextbox text;

    private final Consumer<String> callback;
    private boolean focused;

    public UIPromptOverlayPanel(IKey title, IKey button, String text, Consumer<String> callback)
    {
        super(title);

        this.callback = callback;
        this.text = new UITextbox(100, (t) -> {})
        {
            @Override
            public boolean subKeyPressed(UIContext context)
            {
                if (this.isFocused() && context.isPressed(GLFW.GLFW_KEY_ENTER))
                {
                    UIPromptOverlayPanel.this.confirm();

                    return true;
                }

                return super.subKeyPressed(context);
            }
        };
        this.text.setText(text);

        UIButton confirm = new UIButton(button, (b) -> this.confirm());

        this.text.relative(this.content).x(6).y(6).w(1F, -78).h(20);
        confirm.relative(this.content).x(1F, -66).y(6).w(60).h(20);
        this.content.add(this.text, confirm);
    }

    @Override
    public void render(UIContext context)
    {
        if (!this.focused)
        {
            this.focused = true;
            context.focus(this.text);
        }

        super.render(context);
    }

    private void confirm()
    {
        this.close();
        this.callback.accept(this.text.getText());
    }
}
