package braridor.bbs_mod.forms.forms.utils;

import braridor.bbs_mod.settings.values.numeric.ValueBoolean;

/**
 * Ein Schalter einer Form, der ausser dem aktuellen auch seinen eigenen Wert nennt.
 */
public class ValueFormBoolean extends ValueBoolean
{
    public ValueFormBoolean(String id, boolean value)
    {
        super(id, value);
    }

    /**
     * Der Wert, den die Form selbst traegt (Replay-Keyframes wirken auf die Formen der
     * Darsteller, nicht auf diese).
     */
    public boolean getOriginalValue()
    {
        return this.value;
    }
}
