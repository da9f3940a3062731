package braridor.bbs_mod.utils;

import java.util.List;

public class CollectionUtils
{
    /**
     * Index des Elements, oder -1.
     */
    public static <T> int getIndex(List<T> list, T element)
    {
        return list == null ? -1 : list.indexOf(element);
    }

    public static boolean inRange(List<?> list, int index)
    {
        return list != null && index >= 0 && index < list.size();
    }

    /**
     * Element am Index, oder {@code null} ausserhalb der Liste.
     */
    public static <T> T getSafe(List<T> list, int index)
    {
        return inRange(list, index) ? list.get(index) : null;
    }
}
