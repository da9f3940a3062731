/*
 * Holds two mutable values compared by content: equals and hashCode both use a and b, nulls
 * included, so a pair used as a hash key must keep them unchanged.
 */
package braridor.bbs_mod.utils;

import java.util.Objects;

public class Pair<A, B>
{
    public A a;
    public B b;

    public Pair(A a, B b)
    {
        this.a = a;
        this.b = b;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Pair<?, ?> pair && Objects.equals(this.a, pair.a) && Objects.equals(this.b, pair.b);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.a, this.b);
    }

    @Override
    public String toString()
    {
        return "(" + this.a + ", " + this.b + ")";
    }
}
