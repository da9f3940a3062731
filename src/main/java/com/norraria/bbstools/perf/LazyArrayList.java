package com.norraria.bbstools.perf;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ArrayList that starts with no backing array: the first add allocates it. Empty keyframe
 * channels, which are most of them, then cost no array.
 */
public class LazyArrayList<E> extends ArrayList<E>
{
    public LazyArrayList()
    {
        super(0);
    }

    @Override
    public boolean add(E e)
    {
        this.ensureCapacity(10);

        return super.add(e);
    }

    @Override
    public void add(int index, E element)
    {
        this.ensureCapacity(10);
        super.add(index, element);
    }

    @Override
    public boolean addAll(Collection<? extends E> c)
    {
        this.ensureCapacity(Math.max(10, c.size()));

        return super.addAll(c);
    }
}
