package braridor.bbs_mod.ui.utils.keys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import braridor.bbs_mod.ui.framework.UIContext;

/**
 * The keybinds of one element. Combos with more keys are tried first, so Ctrl + S wins over S.
 */
public class KeybindManager
{
    public final List<Keybind> keybinds = new ArrayList<>();

    public Keybind register(KeyCombo combo, Runnable callback)
    {
        Keybind keybind = new Keybind(combo, callback);

        this.keybinds.add(keybind);

        return keybind;
    }

    /** Fires the first keybind matching the context's key event. */
    public boolean check(UIContext context, boolean inside)
    {
        List<Keybind> sorted = new ArrayList<>(this.keybinds);

        sorted.sort(Comparator.comparingInt((Keybind k) -> k.getCombo().keys.size()).reversed());

        for (Keybind keybind : sorted)
        {
            if (keybind.feuern(context.getKeyCode(), context.getKeyAction(), inside))
            {
                return true;
            }
        }

        return false;
    }
}
