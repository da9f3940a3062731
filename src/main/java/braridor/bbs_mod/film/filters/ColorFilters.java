/*
 * Keeps an ordered list of color filters with add, duplicate, remove and move operations, each of
 * which is wrapped in preNotify and postNotify calls.
 */
package braridor.bbs_mod.film.filters;

import braridor.bbs_mod.settings.values.base.BaseValueGroup;
import braridor.bbs_mod.settings.values.core.ValueList;
import braridor.bbs_mod.utils.CollectionUtils;

public class ColorFilters extends ValueList<ColorFilter>
{
    public ColorFilters(String id)
    {
        super(id);
    }

    public ColorFilter addFilter(ColorFilterType type)
    {
        // The id is the current list size, so a fourth filter gets "3".
        ColorFilter filter = new ColorFilter(String.valueOf(this.list.size()), type);

        this.preNotify(1);
        this.add(filter);
        this.postNotify(1);

        return filter;
    }

    public ColorFilter duplicate(ColorFilter filter)
    {
        // A filter that is not in the list returns null and leaves the list unchanged.
        int index = CollectionUtils.getIndex(this.list, filter);

        if (index < 0)
        {
            return null;
        }

        // The copy is filled from the original's data, so it gets the same type and values, and it
        // is inserted right after the original.
        ColorFilter copy = this.create("");
        copy.fromData(filter.toData());

        this.preNotify(1);
        this.add(index + 1, copy);
        this.sync();
        this.postNotify(1);

        return copy;
    }

    public void remove(ColorFilter filter)
    {
        int index = CollectionUtils.getIndex(this.list, filter);

        if (index < 0)
        {
            // A filter that is not in the list is ignored.
            return;
        }

        this.preNotify(1);
        this.list.remove(index);
        this.sync();
        this.postNotify(1);
    }

    public void move(int from, int to)
    {
        // Out-of-range or equal indexes do nothing. For example, A, B, C with move(0, 2) removes A
        // and inserts it at 2, giving B, C, A.
        if (!CollectionUtils.inRange(this.list, from) || !CollectionUtils.inRange(this.list, to) || from == to)
        {
            return;
        }

        this.preNotify(1);
        this.list.add(to, this.list.remove(from));
        this.sync();
        this.postNotify(1);
    }

    @Override
    public void copy(BaseValueGroup group)
    {
        this.fromData(group.toData());
    }

    @Override
    protected ColorFilter create(String id)
    {
        // A null type leaves the type id and settings empty until fromData supplies a type.
        return new ColorFilter(id, null);
    }
}
