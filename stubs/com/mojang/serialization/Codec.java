// Stand-in for the serialization library's codec (host; not rebuilt): turns a value into its stored form and back.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public interface Codec<A>
{
    static <A> Codec<A> of(Function<A, Object> encoder, Function<Object, Optional<A>> decoder)
    {
        return new Codec<>()
        {
            @Override
            public Object encode(A value)
            {
                return encoder.apply(value);
            }

            @Override
            public Optional<A> decode(Object stored)
            {
                return decoder.apply(stored);
            }
        };
    }

    /** The stored form of the value (for the game's data: a tag). */
    Object encode(A value);

    /** The value read back from its stored form, or empty when the form does not fit. */
    Optional<A> decode(Object stored);
}
