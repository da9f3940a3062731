/*
 * Converts a `BaseType` tree to bytes and back: each element is a type-id byte followed by its
 * payload, written big-endian by `DataOutputStream`. A null element is the single byte 0. `write`
 * and `read` recurse through lists and maps in mirror order, so a change to one must be matched in
 * the other. `readFromBytes` turns every failure or leftover byte into null, and `count` and
 * `readBytes` check each stored size against the remaining bytes before allocating.
 */
package braridor.bbs_mod.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ByteArrayType;
import braridor.bbs_mod.data.types.ByteType;
import braridor.bbs_mod.data.types.DoubleType;
import braridor.bbs_mod.data.types.FloatType;
import braridor.bbs_mod.data.types.IntType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.LongType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.data.types.StringType;

/**
 * Binaerform der Daten: je Element die Typ-Id, dann der Inhalt (big-endian; Texte als Laenge plus
 * UTF-8, Listen und Maps mit Anzahl). Typ-Id 0 steht fuer ein fehlendes Element.
 */
public class DataStorageUtils
{
    public static byte[] writeToBytes(BaseType data)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (DataOutputStream out = new DataOutputStream(bytes))
        {
            write(out, data);
        }
        catch (IOException e)
        {
            /* Schreiben in den Speicher schlaegt nicht fehl */
            throw new IllegalStateException(e);
        }

        // The bytes are taken after the try block has closed the stream, which flushes it, so the
        // array is complete.
        return bytes.toByteArray();
    }

    /**
     * Liest die Binaerform; {@code null} bei leeren, abgeschnittenen oder unbekannten Daten.
     */
    public static BaseType readFromBytes(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0)
        {
            return null;
        }

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes)))
        {
            BaseType data = read(in);

            // The whole input must be consumed: a valid element followed by extra bytes still
            // yields null.
            return in.available() == 0 ? data : null;
        }
        catch (IOException | RuntimeException e)
        {
            // Runtime exceptions are also mapped to null, so callers only ever see null for bad
            // data.
            return null;
        }
    }

    private static void write(DataOutputStream out, BaseType data) throws IOException
    {
        if (data == null)
        {
            out.writeByte(0);

            return;
        }

        // Each id written here must match one of `read`'s cases, or the data cannot be read back.
        out.writeByte(data.getTypeId());

        if (data instanceof ByteType b)
        {
            out.writeByte(b.value);
        }
        else if (data instanceof IntType i)
        {
            out.writeInt(i.value);
        }
        else if (data instanceof LongType l)
        {
            out.writeLong(l.value);
        }
        else if (data instanceof FloatType f)
        {
            out.writeFloat(f.value);
        }
        else if (data instanceof DoubleType d)
        {
            out.writeDouble(d.value);
        }
        else if (data instanceof StringType s)
        {
            writeString(out, s.value);
        }
        else if (data instanceof ByteArrayType b)
        {
            // A byte array is stored as an int length plus raw bytes: {1, 2, 3} becomes the id,
            // then 00 00 00 03, then 01 02 03.
            out.writeInt(b.value.length);
            out.write(b.value);
        }
        else if (data instanceof ListType list)
        {
            out.writeInt(list.size());

            for (int i = 0; i < list.size(); i++)
            {
                write(out, list.get(i));
            }
        }
        else if (data instanceof MapType map)
        {
            out.writeInt(map.size());

            // Map entries are written as a key string then a value, in the order `keys()` yields
            // them.
            for (String key : map.keys())
            {
                writeString(out, key);
                write(out, map.get(key));
            }
        }
        else
        {
            // The id byte is already written at this point; `writeToBytes` rethrows this as an
            // `IllegalStateException`.
            throw new IOException("Unknown data type " + data.getClass().getName());
        }
    }

    private static BaseType read(DataInputStream in) throws IOException
    {
        byte type = in.readByte();

        switch (type)
        {
            case 0:
                return null;
            case BaseType.TYPE_BYTE:
                return new ByteType(in.readByte());
            case BaseType.TYPE_INT:
                return new IntType(in.readInt());
            case BaseType.TYPE_LONG:
                return new LongType(in.readLong());
            case BaseType.TYPE_FLOAT:
                return new FloatType(in.readFloat());
            case BaseType.TYPE_DOUBLE:
                return new DoubleType(in.readDouble());
            case BaseType.TYPE_STRING:
                return new StringType(readString(in));
            case BaseType.TYPE_BYTE_ARRAY:
                // The length is read first and checked by `readBytes` before the array is
                // allocated.
                return new ByteArrayType(readBytes(in, in.readInt()));
            case BaseType.TYPE_LIST:
            {
                int size = count(in);
                ListType list = new ListType();

                for (int i = 0; i < size; i++)
                {
                    list.add(read(in));
                }

                return list;
            }
            case BaseType.TYPE_MAP:
            {
                int size = count(in);
                MapType map = new MapType();

                for (int i = 0; i < size; i++)
                {
                    String key = readString(in);

                    map.put(key, read(in));
                }

                return map;
            }
            default:
                // An unknown id ends the whole read, and `readFromBytes` returns null.
                throw new IOException("Unknown data type id " + type);
        }
    }

    private static void writeString(DataOutputStream out, String string) throws IOException
    {
        // The stored length counts UTF-8 bytes, not characters: "ä" becomes 00 00 00 02 followed
        // by two bytes.
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);

        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException
    {
        return new String(readBytes(in, in.readInt()), StandardCharsets.UTF_8);
    }

    /** Jedes Element braucht mindestens ein Byte: mehr Elemente als Bytes sind kaputte Daten. */
    private static int count(DataInputStream in) throws IOException
    {
        int size = in.readInt();

        // `available()` here is exactly the number of unread bytes. For example, a list claiming
        // 1000 elements with 10 bytes left is rejected before the loop.
        if (size < 0 || size > in.available())
        {
            throw new IOException("Bad element count " + size);
        }

        return size;
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException
    {
        // A huge or negative length, such as 0x7FFFFFFF, is rejected before anything is allocated.
        if (length < 0 || length > in.available())
        {
            throw new IOException("Bad length " + length);
        }

        byte[] bytes = new byte[length];

        in.readFully(bytes);

        return bytes;
    }
}
