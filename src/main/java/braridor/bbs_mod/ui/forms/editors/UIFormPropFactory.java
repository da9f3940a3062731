package braridor.bbs_mod.ui.forms.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.settings.values.base.BaseValueNumber;
import braridor.bbs_mod.settings.values.core.ValueColor;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueDouble;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.input.UIColor;
import braridor.bbs_mod.ui.framework.elements.input.UINumericInput;
import braridor.bbs_mod.ui.framework.elements.input.UISliderTrackpad;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.utils.colors.Color;

/**
 * Baut UI-Controls an eine Form-{@code get…Property()}-{@code ValueX} gebunden — über
 * {@code Supplier} statt eines behaltenen Getters.
 *
 * <p>Der Supplier wird <b>bei jedem Aufruf</b> neu ausgewertet: dadurch bindet ein Control nie
 * ein {@code ValueX}, das inzwischen ersetzt wurde.
 *
 * <p>Jedes Control registriert seinen Sync; {@link #sync()} arbeitet nur auf dem <b>Inhalt</b> und
 * darf deshalb bei jeder Form-Auswahl laufen.
 */
public class UIFormPropFactory
{
    /**
     * Holds one entry per control built, and the list only grows, so sync refreshes every control
     * this factory has made.
     */
    private final List<Runnable> syncs = new ArrayList<>();

    /**
     * UI aus dem aktuellen Inhalt der {@code ValueX} auffrischen — nur den Inhalt, kein Rebuild.
     */
    public void sync()
    {
        for (Runnable sync : this.syncs)
        {
            sync.run();
        }
    }

    public UITextbox text(Supplier<ValueString> quelle)
    {
        // The supplier is resolved on each edit, so typing writes into the current ValueString.
        UITextbox textbox = new UITextbox(10000, (t) -> quelle.get().set(t));

        this.syncs.add(() -> textbox.setText(quelle.get().get()));

        return textbox;
    }

    public UIToggle toggle(IKey label, Supplier<ValueBoolean> quelle)
    {
        UIToggle toggle = new UIToggle(label, (b) -> quelle.get().set(b.getValue()));

        this.syncs.add(() -> toggle.setValue(quelle.get().get()));

        return toggle;
    }

    public UIColor color(Supplier<ValueColor> quelle)
    {
        // withAlpha lets the picked colour carry alpha, matching the ARGB value read back in sync.
        UIColor color = new UIColor((c) -> quelle.get().set(Color.rgba(c))).withAlpha();

        this.syncs.add(() -> color.setColor(quelle.get().get().getARGBColor()));

        return color;
    }

    /**
     * Zahlen-Control für int/float/double — mit dem Setter, der zum Typ des {@code ValueX} passt.
     */
    public UITrackpad zahl(Supplier<? extends BaseValueNumber<? extends Number>> quelle)
    {
        UITrackpad trackpad = new UITrackpad((v) -> setzeZahl(quelle.get(), v));

        this.syncs.add(() ->
        {
            BaseValueNumber<? extends Number> wert = quelle.get();

            // Bounds and drag settings are reapplied on every sync, so a replaced ValueX with
            // other limits is picked up.
            metaAnwenden(trackpad, wert);
            trackpad.setValue(wert.get().doubleValue());
        });

        return trackpad;
    }

    public UISliderTrackpad schieber(Supplier<? extends BaseValueNumber<? extends Number>> quelle)
    {
        UISliderTrackpad regler = new UISliderTrackpad((v) -> setzeZahl(quelle.get(), v));

        this.syncs.add(() ->
        {
            BaseValueNumber<? extends Number> wert = quelle.get();

            metaAnwenden(regler, wert);
            regler.setValue(wert.get().doubleValue());
        });

        return regler;
    }

    private static void setzeZahl(BaseValueNumber<? extends Number> wert, double v)
    {
        if (wert instanceof ValueInt vi)
        {
            // The cast truncates toward zero, so 2.9 stores 2 and -2.9 stores -2.
            vi.set((int) v);
        }
        else if (wert instanceof ValueFloat vf)
        {
            vf.set((float) v);
        }
        else if (wert instanceof ValueDouble vd)
        {
            vd.set(v);
        }
        else
        {
            // Any other number type fails only when the control is edited, not when it is built.
            throw new IllegalStateException("kein zahl()-weg fuer " + wert.getClass());
        }
    }

    /**
     * Min/Max, Drag-Wertebereich und Inkrement des {@code ValueX} auf den {@code UINumericInput} übertragen.
     */
    private static void metaAnwenden(UINumericInput<?> trackpad, BaseValueNumber<? extends Number> wert)
    {
        if (wert.getMin() != null && wert.getMax() != null)
        {
            // Limits are applied only when both bounds exist, and the last argument keeps int
            // values integer-only.
            trackpad.limit(wert.getMin().doubleValue(), wert.getMax().doubleValue(), wert instanceof ValueInt);
        }
        else if (wert instanceof ValueInt)
        {
            // An int value without both bounds still gets integer-only input.
            trackpad.integer();
        }

        float[] drag = wert.getDragWerte();

        if (drag != null)
        {
            // The drag array is read as exactly three entries.
            trackpad.values(drag[0], drag[1], drag[2]);
        }

        if (wert.getDragIncrement() != null)
        {
            trackpad.increment(wert.getDragIncrement());
        }
    }
}
