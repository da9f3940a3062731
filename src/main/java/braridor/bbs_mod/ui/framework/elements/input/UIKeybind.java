package braridor.bbs_mod.ui.framework.elements.input;

import java.util.function.Consumer;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.IFocusedUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.utils.keys.KeyAction;
import braridor.bbs_mod.ui.utils.keys.KeyCodes;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import org.lwjgl.glfw.GLFW;

/**
 * A key combo field: a click starts recording, the next key (with the modifiers held) becomes the
 * combo and goes to the callback. Escape records an empty combo. With mouse(), a click of the
 * middle or a side button while recording is recorded as the negative button number.
 */
public class UIKeybind extends UIElement implements IFocusedUIElement
{
    public Consumer<KeyCombo> callback;
    public KeyCombo combo = new KeyCombo(IKey.EMPTY);

    private boolean recording;
    private boolean mouse;

    public UIKeybind(Consumer<KeyCombo> callback)
    {
        this.callback = callback;
        this.h(20);
    }

    /** Mouse buttons (other than left and right) may be recorded too. */
    public UIKeybind mouse()
    {
        this.mouse = true;

        return this;
    }

    public void setKeyCombo(KeyCombo combo)
    {
        this.combo = new KeyCombo(combo.id, combo.label);
        this.combo.keys.addAll(combo.keys);
    }

    @Override
    public boolean isFocused()
    {
        return this.recording;
    }

    @Override
    public void focus(UIContext context)
    {
        this.recording = true;
    }

    @Override
    public void unfocus(UIContext context)
    {
        this.recording = false;
    }

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        if (this.recording && this.mouse && context.mouseButton >= 2)
        {
            this.record(context, -context.mouseButton);

            return true;
        }

        if (context.mouseButton == 0 && this.area.isInside(context))
        {
            context.focus(this.recording ? null : this);

            return true;
        }

        return false;
    }

    @Override
    protected boolean subKeyPressed(UIContext context)
    {
        if (!this.recording)
        {
            return false;
        }

        int key = context.getKeyCode();

        if (context.getKeyAction() != KeyAction.RELEASED && !KeyCodes.isModifier(key))
        {
            this.record(context, key == GLFW.GLFW_KEY_ESCAPE ? GLFW.GLFW_KEY_UNKNOWN : key);
        }

        return true;
    }

    /** Ends the recording with the main key (unknown: an empty combo) and the modifiers held now. */
    private void record(UIContext context, int key)
    {
        KeyCombo recorded = new KeyCombo(this.combo.id, this.combo.label);

        if (key != GLFW.GLFW_KEY_UNKNOWN)
        {
            recorded.keys.add(key);

            for (int modifier : new int[] {GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_LEFT_SUPER})
            {
                if (KeyCombo.isDown(modifier))
                {
                    recorded.keys.add(modifier);
                }
            }
        }

        context.unfocus();
        this.combo = recorded;

        if (this.callback != null)
        {
            this.callback.accept(recorded);
        }
    }

    @Override
    public void render(UIContext context)
    {
        FontRenderer font = context.batcher.getFont();
        String text = this.recording ? "..." : this.combo.getKeyCombo();

        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xff1e1e1e);
        context.batcher.outline(this.area.x, this.area.y, this.area.ex(), this.area.ey(), this.recording ? 0xff4772b3 : 0xff3d3d3d);
        context.batcher.text(font.limitToWidth(text, this.area.w - 4), this.area.x + 4, this.area.my(font.getHeight()), 0xffffffff, true);

        super.render(context);
    }
}
