package braridor.bbs_mod.ui.utils.keys;

import java.util.function.Supplier;

import braridor.bbs_mod.l10n.keys.IKey;

import org.lwjgl.glfw.GLFW;

/**
 * A key combo registered on an element, with what it runs. It fires on the press of its main key
 * (and on repeats when the combo is repeatable) while its other keys are held; a combo with
 * modifiers only while no other modifier is held (Ctrl + Z does not fire on Ctrl + Shift + Z).
 * Its second binding ({@link Zweitbelegungen}) fires it as well.
 */
public class Keybind
{
    private final KeyCombo combo;
    public final Runnable callback;
    private Supplier<Boolean> active;
    private boolean inside;
    private boolean strict;

    public Keybind(KeyCombo combo, Runnable callback)
    {
        this.combo = combo;
        this.callback = callback;
    }

    /** Fires only while the supplier says yes. */
    public Keybind active(Supplier<Boolean> active)
    {
        this.active = active;

        return this;
    }

    /** Lists the combo under this category. */
    public Keybind category(IKey category)
    {
        this.combo.category = category;

        return this;
    }

    /** Fires only while the mouse is over the element that registered it. */
    public Keybind inside()
    {
        this.inside = true;

        return this;
    }

    /** Fires only when no modifier beyond the combo's own is held (a combo with modifiers always does). */
    public Keybind strict()
    {
        this.strict = true;

        return this;
    }

    public boolean isActive()
    {
        return this.active == null || Boolean.TRUE.equals(this.active.get());
    }

    public boolean isInside()
    {
        return this.inside;
    }

    public KeyCombo getCombo()
    {
        return this.combo;
    }

    /**
     * Runs the callback if this key event matches the combo (or its second binding) and the
     * keybind is active. innen tells whether the mouse counts as over the element; a keybind
     * limited to inside() does not fire without it.
     *
     * @return true when the callback ran
     */
    public boolean feuern(int key, KeyAction action, boolean innen)
    {
        if (this.inside && !innen)
        {
            return false;
        }

        if (action != KeyAction.PRESSED && !(action == KeyAction.REPEAT && this.combo.repeatable))
        {
            return false;
        }

        if (!this.passt(this.combo, key) && !this.passt(Zweitbelegungen.zweit(this.combo), key))
        {
            return false;
        }

        if (!this.isActive())
        {
            return false;
        }

        this.callback.run();

        return true;
    }

    private boolean passt(KeyCombo combo, int key)
    {
        if (combo == null || combo.keys.isEmpty() || !gleich(combo.getMainKey(), key))
        {
            return false;
        }

        for (int i = 1; i < combo.keys.size(); i++)
        {
            if (!KeyCombo.isDown(combo.keys.get(i)))
            {
                return false;
            }
        }

        if (this.strict || combo.keys.stream().anyMatch(KeyCodes::isModifier))
        {
            for (int modifier = GLFW.GLFW_KEY_LEFT_SHIFT; modifier <= GLFW.GLFW_KEY_LEFT_SUPER; modifier++)
            {
                if (!gleich(modifier, key) && KeyCombo.isDown(modifier) && !enthaelt(combo, modifier))
                {
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean enthaelt(KeyCombo combo, int modifier)
    {
        for (int key : combo.keys)
        {
            if (gleich(key, modifier))
            {
                return true;
            }
        }

        return false;
    }

    private static boolean gleich(int a, int b)
    {
        return KeyCodes.leftModifier(a) == KeyCodes.leftModifier(b);
    }
}
