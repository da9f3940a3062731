package braridor.bbs_mod.ui.framework.elements.input;

import java.util.function.Consumer;

import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * Base of the number fields: a value within min..max (whole numbers with integer()), changed by
 * the user through some gesture; the callback gets every new value. Which gesture made the last
 * change is kept for all fields ({@link #getEingabeart()}).
 */
public abstract class UINumericInput<T extends UINumericInput<T>> extends UIElement
{
    /** How a number field was last changed. */
    public enum Eingabeart
    {
        /** Dragging the value with the mouse. */
        ZUG,
        /** Typing a value (or stepping it by keys or wheel). */
        TIPPEN
    }

    private static Eingabeart eingabeart = Eingabeart.TIPPEN;

    public Consumer<Double> callback;

    protected double value;
    protected double min = Double.NEGATIVE_INFINITY;
    protected double max = Double.POSITIVE_INFINITY;
    protected boolean integer;
    protected double increment = 1;
    /** The change per dragged pixel when fine (Alt), normal and coarse (Shift); null: the increment x0.1, x1, x10. */
    protected float[] values;

    protected UINumericInput(Consumer<Double> callback)
    {
        this.callback = callback;
    }

    /** The gesture of the most recent change of any number field. */
    public static Eingabeart getEingabeart()
    {
        return eingabeart;
    }

    @SuppressWarnings("unchecked")
    protected T self()
    {
        return (T) this;
    }

    public double getValue()
    {
        return this.value;
    }

    /** Sets the value (clamped, rounded for integer fields) without calling the callback. */
    public void setValue(double value)
    {
        this.value = this.clamp(value);
    }

    public T limit(double min)
    {
        this.min = min;
        this.value = this.clamp(this.value);

        return this.self();
    }

    public T limit(double min, double max)
    {
        this.min = min;
        this.max = max;
        this.value = this.clamp(this.value);

        return this.self();
    }

    /** The range, and whole numbers only when {@code integer} is set. */
    public T limit(double min, double max, boolean integer)
    {
        this.limit(min, max);

        return integer ? this.integer() : this.self();
    }

    /** The change per dragged pixel and per wheel notch. */
    public T increment(double increment)
    {
        this.increment = increment;

        return this.self();
    }

    /** The change per dragged pixel when fine (Alt), normal and coarse (Shift). */
    public T values(float fein, float normal, float grob)
    {
        this.values = new float[] {fein, normal, grob};

        return this.self();
    }

    /** Only whole numbers. */
    public T integer()
    {
        this.integer = true;
        this.value = this.clamp(this.value);

        return this.self();
    }

    protected double clamp(double value)
    {
        if (this.integer)
        {
            value = Math.round(value);
        }

        return Math.max(this.min, Math.min(this.max, value));
    }

    /** A change by the user: stores the gesture, sets the value and calls the callback. */
    protected void change(double value, Eingabeart art)
    {
        eingabeart = art;
        this.setValue(value);

        if (this.callback != null)
        {
            this.callback.accept(this.value);
        }
    }
}
