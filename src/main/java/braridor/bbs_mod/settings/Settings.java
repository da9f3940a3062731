package braridor.bbs_mod.settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import braridor.bbs_mod.data.DataToString;
import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.core.ValueGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wurzel einer Einstellungsdatei: die Werte werden als JSON-Text in {@code file} gespeichert,
 * nach jeder Aenderung eines Werts sofort.
 */
public class Settings extends ValueGroup
{
    private static final Logger LOGGER = LoggerFactory.getLogger("bbs/settings");

    private final File file;

    public Settings(String id, File file)
    {
        super(id);

        this.file = file;
    }

    public File getFile()
    {
        return this.file;
    }

    /**
     * Liest die Datei, falls vorhanden; fehlende Eintraege behalten ihre Vorgabe.
     *
     * @return ob die Datei gelesen wurde
     */
    public boolean load()
    {
        if (!this.file.isFile())
        {
            return false;
        }

        try
        {
            BaseType data = DataToString.fromString(Files.readString(this.file.toPath(), StandardCharsets.UTF_8));

            if (!BaseType.isMap(data))
            {
                LOGGER.warn("Settings file {} is not a JSON object, defaults are kept", this.file);

                return false;
            }

            this.fromData(data);

            return true;
        }
        catch (IOException e)
        {
            LOGGER.warn("Settings file {} can't be read", this.file, e);

            return false;
        }
    }

    /**
     * Schreibt ueber eine temporaere Datei, damit ein Abbruch die alte Datei nicht zerstoert.
     */
    public void save()
    {
        File temp = new File(this.file.getPath() + ".tmp");

        try
        {
            if (this.file.getParentFile() != null)
            {
                this.file.getParentFile().mkdirs();
            }

            Files.writeString(temp.toPath(), DataToString.toString(this.toData(), true), StandardCharsets.UTF_8);
            Files.move(temp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            LOGGER.warn("Settings file {} can't be written", this.file, e);
            temp.delete();
        }
    }

    @Override
    protected void onPostChange(BaseValue changed, int flag)
    {
        this.save();
    }
}
