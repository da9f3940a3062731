/*
 * Saves a film's undo history to a binary file and reads it back, keeping it only while the film
 * bytes still match. write trims the oldest entries to the limit and turns each undo into a
 * MapType via toData. It drops entries that cannot be stored, shifting the cursor to match, and
 * writes the header plus checksummed entries through a temporary file. read checks magic, version
 * and the SHA-256 from hash against the current film. It then decodes entries with fromData until
 * the data ends or an entry fails its length or CRC check. writeInt stores integers big-endian so
 * that ByteBuffer, which reads big-endian by default, gets them back unchanged.
 */
package braridor.bbs_mod.ui.film.utils.undo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import braridor.bbs_mod.data.DataStorageUtils;
import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.utils.DataPath;
import braridor.bbs_mod.utils.undo.CompoundUndo;
import braridor.bbs_mod.utils.undo.IUndo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binaeres Journal der Undo-Historie eines Films.
 *
 * <p>Die Datei beginnt mit Magic, Version, dem SHA-256 des Films beim Speichern und dem Cursor.
 * Danach folgt je Eintrag eine Kennung, die Laenge, eine CRC32-Pruefsumme und die serialisierten
 * Daten. Ist ein Eintrag beschaedigt, endet die gelesene Historie beim letzten unbeschaedigten
 * Eintrag, statt ganz verworfen zu werden.</p>
 */
public final class UndoJournal
{
    private UndoJournal()
    {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/undo-journal");

    /* Kennung und Format-Version der Datei */
    private static final int MAGIC = 0x42425355;
    /**
     * read discards any file whose version differs, so a change to the header or entry layout
     * needs a new number here.
     */
    private static final int VERSION = 2;
    /* Kennung vor jedem Eintrag, damit ein abgeschnittenes Ende erkannt wird */
    private static final int ENTRY_SENTINEL = 0x424E5452;

    /* Hoechstgroesse eines einzelnen Eintrags in Bytes */
    private static final int MAX_ENTRY_BYTES = 32 * 1024 * 1024;

    /* Schluessel und Typkennungen der gespeicherten Eintraege */
    private static final String KEY_TYPE = "t";
    /**
     * These keys and type tags end up inside the saved files; fromData returns null for an unknown
     * type tag, so renaming them makes older entries unreadable.
     */
    private static final String KEY_PATH = "p";
    private static final String KEY_FOLDER = "pf";
    private static final String KEY_OLD = "o";
    private static final String KEY_NEW = "n";
    private static final String KEY_UI_BEFORE = "ub";
    private static final String KEY_UI_AFTER = "ua";
    private static final String KEY_CHILDREN = "c";
    private static final String TYPE_VALUE_CHANGE = "vc";
    private static final String TYPE_COMPOUND = "cu";

    /**
     * Ergebnis des Lesens: die Eintraege und die Cursor-Position.
     */
    public static final class Historie
    {
        /**
         * Entries in file order; read only adds entries that decoded successfully.
         */
        public final List<IUndo<ValueGroup>> undos;
        /**
         * Index of the last entry that counts as done, clamped by read to the range -1 to
         * undos.size() - 1, where -1 means nothing is done yet.
         */
        public final int position;

        public Historie(List<IUndo<ValueGroup>> undos, int position)
        {
            this.undos = undos;
            this.position = position;
        }

        public boolean istLeer()
        {
            return undos.isEmpty();
        }
    }

    /**
     * Returns the SHA-256 digest of the film bytes, hashing a null array like an empty one; if the
     * digest cannot be created it logs and returns an empty array instead of throwing.
     */
    public static byte[] hash(byte[] filmData)
    {
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(filmData == null ? new byte[0] : filmData);
        }
        catch (Exception e)
        {
            LOG.warn("SHA-256 nicht verfuegbar, Undo-Historie wird nicht wiederverwendet", e);

            return new byte[0];
        }
    }

    /**
     * Schreibt die Undo-Historie ueber eine temporaere Datei, die anschliessend verschoben wird.
     */
    public static void write(File file, byte[] filmHash, List<IUndo<ValueGroup>> undos, int position, int limit)
    {
        // The temp file sits next to the target, and a failure before the move leaves any existing
        // journal untouched while the catch deletes the temp file.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");

        try
        {
            if (file.getParentFile() != null)
            {
                file.getParentFile().mkdirs();
            }

            List<IUndo<ValueGroup>> zuSchreiben = undos;
            int cursor = position;

            /* Zu viele Eintraege: die aeltesten fallen weg, der Cursor rueckt entsprechend nach */
            if (limit > 0 && undos.size() > limit)
            {
                // Example: 120 entries, limit 100 and cursor 50 give 20 surplus entries, so
                // entries 20 to 119 are kept and the cursor becomes 30; a cursor of 10 would go to
                // -10 and is clamped to -1. A limit of 0 or less disables trimming.
                int ueberzaehlig = undos.size() - limit;

                zuSchreiben = undos.subList(ueberzaehlig, undos.size());
                cursor = Math.max(-1, cursor - ueberzaehlig);
            }

            /* Eintraege vorab serialisieren; nicht speicherbare fallen heraus */
            List<byte[]> nutzdaten = new ArrayList<>();
            int index = -1;
            // grenzCursor keeps the cursor as it was before any drops, because the indexes
            // compared against it are positions in zuSchreiben, not in the shrinking output.
            int grenzCursor = cursor;

            for (IUndo<ValueGroup> undo : zuSchreiben)
            {
                index += 1;

                MapType data = toData(undo);

                if (data == null)
                {
                    LOG.warn("Undo-Eintrag vom Typ {} ist nicht speicherbar und faellt aus der Historie",
                        undo == null ? "null" : undo.getClass().getName());

                    /* Faellt ein Eintrag vor oder am Cursor weg, rueckt der Cursor zurueck */
                    if (index <= grenzCursor)
                    {
                        // Example: with cursor 2 and entry 1 unstorable, the cursor becomes 1 and
                        // still points at the entry formerly at index 2; a dropped entry after the
                        // cursor leaves it unchanged.
                        cursor -= 1;
                    }

                    continue;
                }

                nutzdaten.add(DataStorageUtils.writeToBytes(data));
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Header layout is magic, version, hash length, hash bytes, cursor; read checks them
            // in this same order.
            writeInt(out, MAGIC);
            writeInt(out, VERSION);
            writeInt(out, filmHash.length);
            out.write(filmHash);
            writeInt(out, cursor);

            int geschrieben = nutzdaten.size();

            for (byte[] payload : nutzdaten)
            {
                CRC32 crc = new CRC32();

                crc.update(payload);

                writeInt(out, ENTRY_SENTINEL);
                writeInt(out, payload.length);
                // The CRC32 value fits in 32 bits, so the int cast keeps all its bits, and read
                // compares using the same cast.
                writeInt(out, (int) crc.getValue());
                out.write(payload);
            }

            Files.write(temp.toPath(), out.toByteArray());
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

            LOG.debug("Undo-Historie geschrieben: {} eintraege -> {}", geschrieben, file.getName());
        }
        catch (Throwable t)
        {
            // Failures are only logged and never reach the caller.
            LOG.warn("Undo-Historie konnte nicht geschrieben werden: {}", file, t);

            temp.delete();
        }
    }

    /**
     * Liest die Historie ein; passt der gespeicherte Hash nicht zum Film, bleibt sie leer.
     */
    public static Historie read(File file, byte[] filmHash)
    {
        List<IUndo<ValueGroup>> undos = new ArrayList<>();
        int position = -1;

        // A missing file or a directory yields an empty history with cursor -1.
        if (file == null || !file.isFile())
        {
            return new Historie(undos, position);
        }

        try
        {
            ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));

            // 12 bytes is the minimum for magic, version and hash length; anything shorter, or
            // with another magic, is not treated as a journal.
            if (buffer.remaining() < 12 || buffer.getInt() != MAGIC)
            {
                LOG.debug("{} ist keine Undo-Datei, wird ignoriert", file.getName());

                return new Historie(undos, position);
            }

            int version = buffer.getInt();

            if (version != VERSION)
            {
                LOG.debug("Undo-Datei hat Version {}, erwartet {} \u2014 wird ignoriert", version, VERSION);

                return new Historie(undos, position);
            }

            int hashLength = buffer.getInt();

            // A negative length or one longer than the remaining data means a corrupt header, and
            // the check keeps buffer.get from underflowing.
            if (hashLength < 0 || hashLength > buffer.remaining())
            {
                return new Historie(undos, position);
            }

            byte[] storedHash = new byte[hashLength];

            buffer.get(storedHash);

            /* Nach jeder Aenderung am Film passen die alten Eintraege nicht mehr */
            if (!Arrays.equals(storedHash, filmHash))
            {
                LOG.info("Film hat sich seit der letzten Sitzung geaendert, Undo-Historie wird verworfen ({})",
                    file.getName());

                return new Historie(undos, position);
            }

            // Without the four cursor bytes there is nothing to restore.
            if (buffer.remaining() < 4)
            {
                return new Historie(undos, position);
            }

            position = buffer.getInt();

            // Each entry header is sentinel, length and CRC, 12 bytes in total; fewer remaining
            // bytes mean the file ends or is cut off, and reading stops with the entries gathered
            // so far.
            while (buffer.remaining() >= 12)
            {
                int start = buffer.position();
                int marker = buffer.getInt();

                if (marker != ENTRY_SENTINEL)
                {
                    buffer.position(start);

                    break;
                }

                int length = buffer.getInt();
                int expectedCrc = buffer.getInt();

                // Lengths above MAX_ENTRY_BYTES (32 MiB) or past the end of the data stop reading,
                // so a damaged length field cannot trigger a huge allocation.
                if (length < 0 || length > MAX_ENTRY_BYTES || length > buffer.remaining())
                {
                    break;
                }

                byte[] payload = new byte[length];

                buffer.get(payload);

                CRC32 crc = new CRC32();

                crc.update(payload);

                if ((int) crc.getValue() != expectedCrc)
                {
                    LOG.info("Undo-Eintrag {} ist beschaedigt, Historie endet hier ({})", undos.size(), file.getName());

                    break;
                }

                // An entry that passes the CRC but cannot be turned back into an undo is skipped,
                // and reading continues with the next one.
                IUndo<ValueGroup> undo = fromData(DataStorageUtils.readFromBytes(payload));

                if (undo != null)
                {
                    undos.add(undo);
                }
            }
        }
        catch (Throwable t)
        {
            // An exception, for example while decoding, keeps the entries read before it.
            LOG.warn("Undo-Historie konnte nicht gelesen werden: {}", file, t);
        }

        // Example: a stored cursor of 7 with only 5 entries read becomes 4; with no entries it
        // becomes -1.
        return new Historie(undos, Math.max(-1, Math.min(position, undos.size() - 1)));
    }

    /**
     * Turns an undo into a MapType, or null if it cannot be stored. A CompoundUndo becomes a list
     * of its children, each converted recursively. A ValueChangeUndo becomes path, folder flag,
     * old and new value plus optional UI maps. Any other type yields null.
     */
    private static MapType toData(IUndo<ValueGroup> undo)
    {
        if (undo instanceof CompoundUndo<ValueGroup> compound)
        {
            List<IUndo<ValueGroup>> children = compound.getUndos();
            ListType list = new ListType();

            for (IUndo<ValueGroup> child : children)
            {
                MapType childData = toData(child);

                if (childData == null)
                {
                    /* Ein teilweise gespeicherter Verbund waere ein anderer Schritt — dann lieber keiner */
                    return null;
                }

                list.add(childData);
            }

            // An empty compound is not stored, matching fromData, which never builds an empty
            // CompoundUndo.
            if (list.size() == 0)
            {
                return null;
            }

            MapType data = new MapType();

            data.putString(KEY_TYPE, TYPE_COMPOUND);
            data.put(KEY_CHILDREN, list);

            return data;
        }

        if (!(undo instanceof ValueChangeUndo change))
        {
            return null;
        }

        if (change.name == null || change.oldValue == null || change.newValue == null)
        {
            return null;
        }

        MapType data = new MapType();

        data.putString(KEY_TYPE, TYPE_VALUE_CHANGE);
        data.putString(KEY_PATH, change.name.toString());
        data.putBool(KEY_FOLDER, change.name.folder);
        data.put(KEY_OLD, change.oldValue);
        data.put(KEY_NEW, change.newValue);

        if (change.uiBefore != null)
        {
            data.put(KEY_UI_BEFORE, change.uiBefore);
        }

        if (change.uiAfter != null)
        {
            data.put(KEY_UI_AFTER, change.uiAfter);
        }

        return data;
    }

    /**
     * Inverse of toData: rebuilds a CompoundUndo or ValueChangeUndo from a map. It returns null
     * for any other type tag, for children that are not a list, or when one child fails, so a
     * compound comes back whole or not at all.
     */
    @SuppressWarnings("unchecked")
    private static IUndo<ValueGroup> fromData(BaseType type)
    {
        if (!(type instanceof MapType data))
        {
            return null;
        }

        if (TYPE_COMPOUND.equals(data.getString(KEY_TYPE)))
        {
            BaseType children = data.get(KEY_CHILDREN);

            if (!(children instanceof ListType list))
            {
                return null;
            }

            List<IUndo<ValueGroup>> undos = new ArrayList<>();

            for (int i = 0; i < list.size(); i++)
            {
                IUndo<ValueGroup> child = fromData(list.get(i));

                if (child == null)
                {
                    return null;
                }

                undos.add(child);
            }

            return undos.isEmpty() ? null : new CompoundUndo<>(undos);
        }

        if (!TYPE_VALUE_CHANGE.equals(data.getString(KEY_TYPE)))
        {
            return null;
        }

        DataPath path = new DataPath(data.getString(KEY_PATH));

        // The folder flag is stored apart from the path string and defaults to false when absent.
        path.folder = data.getBool(KEY_FOLDER, false);

        ValueChangeUndo undo = new ValueChangeUndo(path, data.get(KEY_OLD), data.get(KEY_NEW));

        // UI maps are optional; a value of another type is ignored instead of failing the entry.
        if (data.has(KEY_UI_BEFORE) && data.get(KEY_UI_BEFORE) instanceof MapType)
        {
            undo.uiBefore = (MapType) data.get(KEY_UI_BEFORE);
        }

        if (data.has(KEY_UI_AFTER) && data.get(KEY_UI_AFTER) instanceof MapType)
        {
            undo.uiAfter = (MapType) data.get(KEY_UI_AFTER);
        }

        return undo;
    }

    /**
     * Writes the int big-endian, high byte first, so 0x01020304 becomes bytes 01 02 03 04,
     * matching ByteBuffer.getInt in read.
     */
    private static void writeInt(ByteArrayOutputStream out, int value) throws IOException
    {
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }
}
