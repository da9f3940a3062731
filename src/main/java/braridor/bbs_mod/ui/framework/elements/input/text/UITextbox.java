/*
 * A one-line text field that keeps its text, an insertion cursor and a focus flag. A left click
 * inside it asks the context for the focus and then places the cursor under the mouse. While
 * focused, key presses edit the text or move the cursor, and printable characters are inserted at
 * the cursor. Every edit goes through change, which stores the new text and cursor and then calls
 * the callback; setText does not call it. Drawing shows only the end of the text that fits, and
 * cursorAt and render both use that same visible part to map between pixels and text positions.
 */
package braridor.bbs_mod.ui.framework.elements.input.text;

import java.util.function.Consumer;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.IFocusedUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.utils.keys.KeyAction;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field. A click gives it the focus; while focused, typed characters go in at the
 * cursor and the callback gets the new text after every change. Enter and Escape drop the focus.
 */
public class UITextbox extends UIElement implements IFocusedUIElement
{
    public Consumer<String> callback;

    /**
     * Enforced in two places: setText cuts longer text, and typing is refused once the text is
     * this long.
     */
    private final int maxLength;
    private String text = "";
    /**
     * An index from 0 to text.length(); characters are inserted and deleted around this position.
     */
    private int cursor;
    private boolean focused;
    private IKey placeholder = IKey.EMPTY;

    public UITextbox(int maxLength, Consumer<String> callback)
    {
        this.maxLength = maxLength;
        this.callback = callback;

        this.h(20);
    }

    public String getText()
    {
        return this.text;
    }

    /** Sets the text (cut to the maximum length) without calling the callback. */
    public void setText(String text)
    {
        // Null becomes empty; for example, with a maximum of 100, a 120 character string keeps its
        // first 100 characters. The cursor then goes to the end.
        this.text = text == null ? "" : text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        this.cursor = this.text.length();
    }

    /** The hint shown while the field is empty and not focused. */
    public UITextbox placeholder(IKey placeholder)
    {
        this.placeholder = placeholder == null ? IKey.EMPTY : placeholder;

        return this;
    }

    /* Focus */

    @Override
    public boolean isFocused()
    {
        return this.focused;
    }

    @Override
    public void focus(UIContext context)
    {
        this.focused = true;
        this.cursor = this.text.length();
    }

    @Override
    public void unfocus(UIContext context)
    {
        this.focused = false;
    }

    /* Input */

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        if (context.mouseButton == 0 && this.area.isInside(context))
        {
            context.focus(this);
            // This must run after context.focus, because focus moves the cursor to the end; the
            // clicked position then replaces it.
            this.cursor = this.cursorAt(context);

            return true;
        }

        return false;
    }

    private int cursorAt(UIContext context)
    {
        FontRenderer font = context.batcher.getFont();
        String shown = this.shownText(font);
        // The index where the visible part starts; for example, 30 characters of which the last 20
        // fit gives 10.
        int start = this.text.length() - shown.length();
        // Measured from the text's left edge, which render draws 4 pixels in from the field's
        // edge.
        int x = context.mouseX - (this.area.x + 4);

        for (int i = 0; i <= shown.length(); i++)
        {
            // Returns the first character boundary at or right of the click. With prefix widths 0,
            // 6 and 12, a click at x = 7 gives i = 2, so the cursor lands after the character that
            // was hit. A click left of the text gives i = 0.
            if (font.getWidth(shown.substring(0, i)) >= x)
            {
                return start + i;
            }
        }

        // The click was past the end of the text.
        return this.text.length();
    }

    /** Editing keys while focused; every other key press is taken then, except Enter, Up and Down. */
    @Override
    public boolean subKeyPressed(UIContext context)
    {
        if (!this.focused || context.getKeyAction() == KeyAction.RELEASED)
        {
            return false;
        }

        int key = context.getKeyCode();

        /* Enter, Up and Down are left to the elements around the field (a search list picks or moves its highlight) */
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
        {
            context.unfocus();

            // The focus is dropped, yet false is returned, so the same key still reaches other
            // handlers.
            return false;
        }
        else if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN)
        {
            return false;
        }
        else if (key == GLFW.GLFW_KEY_ESCAPE)
        {
            // Unlike Enter, Escape falls through to the final return, so it is consumed here.
            context.unfocus();
        }
        else if (key == GLFW.GLFW_KEY_BACKSPACE && this.cursor > 0)
        {
            // For example, "abc" with the cursor at 2 becomes "ac" with the cursor at 1. At cursor
            // 0 this branch is skipped, but the key is still consumed.
            this.change(this.text.substring(0, this.cursor - 1) + this.text.substring(this.cursor), this.cursor - 1);
        }
        else if (key == GLFW.GLFW_KEY_DELETE && this.cursor < this.text.length())
        {
            // For example, "abc" with the cursor at 1 becomes "ac", and the cursor stays at 1.
            this.change(this.text.substring(0, this.cursor) + this.text.substring(this.cursor + 1), this.cursor);
        }
        else if (key == GLFW.GLFW_KEY_LEFT)
        {
            this.cursor = Math.max(0, this.cursor - 1);
        }
        else if (key == GLFW.GLFW_KEY_RIGHT)
        {
            this.cursor = Math.min(this.text.length(), this.cursor + 1);
        }
        else if (key == GLFW.GLFW_KEY_HOME)
        {
            this.cursor = 0;
        }
        else if (key == GLFW.GLFW_KEY_END)
        {
            this.cursor = this.text.length();
        }

        // While focused, every key that reaches this point is consumed, including ones with no
        // branch here.
        return true;
    }

    @Override
    protected boolean subTextInput(UIContext context)
    {
        char character = context.getInputCharacter();

        // Control characters below space and 127 are rejected here; editing keys arrive through
        // subKeyPressed instead.
        if (!this.focused || character < ' ' || character == 127)
        {
            return false;
        }

        // At the maximum length the character is dropped but still consumed, and the callback is
        // not called.
        if (this.text.length() < this.maxLength)
        {
            // For example, "ac" with the cursor at 1 and 'b' typed gives "abc" with the cursor at
            // 2.
            this.change(this.text.substring(0, this.cursor) + character + this.text.substring(this.cursor), this.cursor + 1);
        }

        return true;
    }

    private void change(String text, int cursor)
    {
        this.text = text;
        this.cursor = cursor;

        // The callback is a public field, so it may be null.
        if (this.callback != null)
        {
            this.callback.accept(this.text);
        }
    }

    /* Drawing */

    /** The end of the text that fits the field. */
    private String shownText(FontRenderer font)
    {
        String shown = this.text;
        // The width less 4 pixels of padding on each side.
        int room = this.area.w - 8;

        while (!shown.isEmpty() && font.getWidth(shown) > room)
        {
            // Drops leading characters until the rest fits, so the end stays visible. If even one
            // character is too wide, the result is empty.
            shown = shown.substring(1);
        }

        return shown;
    }

    @Override
    public void render(UIContext context)
    {
        FontRenderer font = context.batcher.getFont();
        int x = this.area.x;
        int y = this.area.y;
        // Centres the text vertically; for example, a height of 20 and a font height of 9 gives y
        // + 5.
        int textY = y + (this.area.h - font.getHeight()) / 2;

        context.batcher.box(x, y, this.area.ex(), this.area.ey(), 0xff101010);
        context.batcher.outline(x, y, this.area.ex(), this.area.ey(), this.focused ? 0xff4772b3 : 0xff2e2e2e);

        if (this.text.isEmpty() && !this.focused)
        {
            // The placeholder is cut to the same inner width as the text.
            context.batcher.text(font.limitToWidth(this.placeholder.get(), this.area.w - 8), x + 4, textY, 0xff616161);
        }
        else
        {
            String shown = this.shownText(font);

            context.batcher.text(shown, x + 4, textY, 0xffe0e0e0);

            // The caret is visible for the first 500 ms of every second.
            if (this.focused && System.currentTimeMillis() % 1000 < 500)
            {
                int start = this.text.length() - shown.length();
                // The cursor is clamped into the visible part. For example, with start 10 and
                // cursor 5 the offset clamps to 0, so the caret sits at the left edge.
                int cx = x + 4 + font.getWidth(shown.substring(0, Math.max(0, Math.min(shown.length(), this.cursor - start))));

                context.batcher.box(cx, textY - 1, cx + 1, textY + font.getHeight() + 1, 0xffe0e0e0);
            }
        }

        // Children are drawn after the field, on top of it.
        super.render(context);
    }
}
