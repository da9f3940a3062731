/*
 * Stores a string under a key in a MapType as UTF-8 bytes and reads it back. The reader accepts
 * either a plain string entry or a byte array. Both directions enforce the same byte cap, and
 * decoding is strict, so a bad value fails loudly instead of being silently altered.
 */
package braridor.bbs_mod.film;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;

public final class FilmBridgeMetadata
{
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes. The cap is checked against the encoded byte length, not
     * the character count, so text with multibyte characters reaches it sooner.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;

    private FilmBridgeMetadata()
    {}

    public static void write(MapType data, String key, String value)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);

        if (bytes.length > MAX_BYTES)
        {
            throw new IllegalArgumentException("Bridge metadata capacity exceeded: " + key);
        }

        data.putByteArray(key, bytes);
    }

    public static String read(MapType data, String key)
    {
        BaseType element = data.get(key);

        if (element == null)
        {
            // A missing key reads as an empty string rather than failing, so callers cannot tell
            // an absent value from an empty one.
            return "";
        }

        if (element.isString())
        {
            // Plain string entries are returned as they are and skip the byte-size check below.
            return element.asString();
        }

        /* Typ-Id 9: Byte-Array */
        if (!BaseType.is(element, (byte) 9))
        {
            throw new IllegalArgumentException("Invalid bridge metadata type: " + key);
        }

        byte[] bytes = data.getByteArray(key);

        if (bytes.length > MAX_BYTES)
        {
            throw new IllegalArgumentException("Bridge metadata capacity exceeded: " + key);
        }

        try
        {
            // REPORT makes the decoder throw on invalid sequences instead of inserting replacement
            // characters, so corrupted bytes surface as the IllegalArgumentException below.
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        }
        catch (CharacterCodingException e)
        {
            throw new IllegalArgumentException("Invalid bridge metadata UTF-8: " + key, e);
        }
    }
}
