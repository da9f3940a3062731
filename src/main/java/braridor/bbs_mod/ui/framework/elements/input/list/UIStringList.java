/*
 * A UIList of strings that only passes its constructor's callback on to the base list.
 */
package braridor.bbs_mod.ui.framework.elements.input.list;

import java.util.List;
import java.util.function.Consumer;

/**
 * A list of strings.
 */
public class UIStringList extends UIList<String>
{
    public UIStringList(Consumer<List<String>> callback)
    {
        super(callback);
    }
}
