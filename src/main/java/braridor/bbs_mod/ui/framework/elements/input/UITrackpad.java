/*
 * A number field built on UINumericInput. A left press starts a drag; once the pointer is more
 * than one pixel from the press point, each render changes the value by the horizontal movement
 * times the step. A press released without that movement focuses the field for typing instead, and
 * Enter then parses and applies the typed text. The wheel steps the value when the field is not
 * being typed in. The step comes from the values array by modifier key, or from increment times a
 * modifier factor, and both are scaled by a static amplifier shared by all trackpads.
 */
package braridor.bbs_mod.ui.framework.elements.input;

import java.util.function.Consumer;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.IFocusedUIElement;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.utils.keys.KeyAction;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import org.lwjgl.glfw.GLFW;

/**
 * A number field: drag it sideways to change the value (increment per pixel; Shift x10, Alt
 * x0.1), or click it without dragging to type a value (Enter applies it, Escape drops it). The
 * wheel over it steps by one increment.
 */
public class UITrackpad extends UINumericInput<UITrackpad> implements IFocusedUIElement
{
    private boolean dragging;
    private boolean moved;
    private int lastX;
    private int pressX;

    /**
     * Shared by every trackpad and changed only by updateAmplifier, so one call rescales the drag
     * and wheel step of all fields.
     */
    private static double wheelAmplifier = 1D;

    private boolean typing;
    private String typed = "";

    public UITrackpad()
    {
        this(null);
    }

    public UITrackpad(Consumer<Double> callback)
    {
        super(callback);

        this.h(20);
    }

    private double step()
    {
        if (this.values != null)
        {
            // Shift takes precedence over Alt: index 2 is coarse, 0 is fine and 1 is normal. With
            // values set, no x10 or x0.1 factor applies, only the amplifier.
            int i = KeyCombo.isDown(GLFW.GLFW_KEY_LEFT_SHIFT) ? 2 : KeyCombo.isDown(GLFW.GLFW_KEY_LEFT_ALT) ? 0 : 1;

            return this.values[i] * wheelAmplifier;
        }

        return this.increment * this.amplifier();
    }

    private double amplifier()
    {
        if (KeyCombo.isDown(GLFW.GLFW_KEY_LEFT_SHIFT))
        {
            return 10 * wheelAmplifier;
        }

        // For example, an increment of 0.5 with Alt held and an amplifier of 2 gives a step of 0.5
        // x 0.1 x 2 = 0.1.
        return (KeyCombo.isDown(GLFW.GLFW_KEY_LEFT_ALT) ? 0.1 : 1) * wheelAmplifier;
    }

    /** The wheel (during a transform edit) doubles or halves the change of every field, between 1/16 and 16 times. */
    public static void updateAmplifier(UIContext context)
    {
        // A positive wheel value doubles the amplifier; anything else, including zero, halves it.
        // The result is clamped to 1/16..16, so starting from 1, four notches up reach 16 and
        // further notches keep it there.
        wheelAmplifier = Math.max(1D / 16D, Math.min(16D, wheelAmplifier * (context.mouseWheel > 0 ? 2D : 0.5D)));
    }

    private String format(double value)
    {
        // Whole values print without a decimal point; other values are rounded to three decimals,
        // so 1.23456 shows as 1.235.
        if (this.integer || value == Math.rint(value))
        {
            return String.valueOf((long) value);
        }

        return String.valueOf(Math.round(value * 1000D) / 1000D);
    }

    /* Typing */

    @Override
    public boolean isFocused()
    {
        return this.typing;
    }

    @Override
    public void focus(UIContext context)
    {
        this.typing = true;
        // The typed text starts as the current value, so new characters are appended to it and
        // Backspace is needed to replace it.
        this.typed = this.format(this.value);
    }

    @Override
    public void unfocus(UIContext context)
    {
        this.typing = false;
    }

    /* Input */

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        if (context.mouseButton == 0 && this.area.isInside(context))
        {
            // While typing, a click inside is consumed but starts no drag.
            if (!this.typing)
            {
                this.dragging = true;
                this.moved = false;
                this.lastX = this.pressX = context.mouseX;
            }

            return true;
        }

        return false;
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        if (!this.dragging)
        {
            return false;
        }

        this.dragging = false;

        // A press and release that never moved more than one pixel from the press point counts as
        // a click and starts typing.
        if (!this.moved)
        {
            context.focus(this);
        }

        return true;
    }

    @Override
    protected boolean subMouseScrolled(UIContext context)
    {
        if (!this.area.isInside(context) || this.typing)
        {
            return false;
        }

        this.change(this.value + Math.signum(context.mouseWheel) * this.step(), Eingabeart.TIPPEN);

        return true;
    }

    @Override
    protected boolean subKeyPressed(UIContext context)
    {
        if (!this.typing || context.getKeyAction() == KeyAction.RELEASED)
        {
            return false;
        }

        int key = context.getKeyCode();

        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
        {
            try
            {
                // A comma is read as a decimal point, so "1,5" applies 1.5. The value still goes
                // through clamping in change, and the callback fires. Text such as "-" alone
                // throws and leaves the value as it was.
                this.change(Double.parseDouble(this.typed.trim().replace(',', '.')), Eingabeart.TIPPEN);
            }
            catch (NumberFormatException e)
            {
                /* Not a number: the value stays */
            }

            // Enter always leaves typing mode, even when the text was not a number.
            context.unfocus();
        }
        else if (key == GLFW.GLFW_KEY_ESCAPE)
        {
            context.unfocus();
        }
        else if (key == GLFW.GLFW_KEY_BACKSPACE && !this.typed.isEmpty())
        {
            this.typed = this.typed.substring(0, this.typed.length() - 1);
        }

        // Every other key, whether pressed or repeated, is swallowed while typing.
        return true;
    }

    @Override
    protected boolean subTextInput(UIContext context)
    {
        char c = context.getInputCharacter();

        if (!this.typing)
        {
            return false;
        }

        if (Character.isDigit(c) || c == '-' || c == '.' || c == ',')
        {
            this.typed += c;
        }

        // Every character is consumed while typing, but only digits, '-', '.' and ',' are kept.
        // Their order is not checked here, so malformed text is only rejected when Enter parses
        // it.
        return true;
    }

    /* Drawing */

    @Override
    public void render(UIContext context)
    {
        if (this.dragging && context.mouseX != this.lastX)
        {
            // moved latches: once the pointer is more than one pixel from the press point, it
            // stays set for the rest of the drag. With a press at 100 and a move to 101, nothing
            // changes but lastX becomes 101; a later move to 103 applies (103 - 101) steps, so the
            // first pixel of jitter is dropped.
            this.moved |= Math.abs(context.mouseX - this.pressX) > 1;

            if (this.moved)
            {
                // The drag is applied once per render, using the movement since the previous
                // render; 3 pixels to the right at a step of 0.1 add 0.3.
                this.change(this.value + (context.mouseX - this.lastX) * this.step(), Eingabeart.ZUG);
            }

            this.lastX = context.mouseX;
        }

        FontRenderer font = context.batcher.getFont();
        boolean hover = this.area.isInside(context);
        String text = this.typing ? this.typed + "_" : this.format(this.value);

        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xff101010);
        context.batcher.outline(this.area.x, this.area.y, this.area.ex(), this.area.ey(), this.typing ? 0xff4772b3 : hover ? 0xff616161 : 0xff2e2e2e);
        context.batcher.text(text, this.area.mx(font.getWidth(text)), this.area.my(font.getHeight()), 0xffe0e0e0);

        super.render(context);
    }
}
