/*
 * Finds the sound file behind a game sound event and copies it into the mod's audio folder,
 * returning an asset link to the copy. holen turns the event path into a file name and reuses an
 * existing copy. Otherwise it asks oggRessource for a sound file listed for the event, opens that
 * resource and copies its bytes out. oggRessource reads a merged sounds.json that soundsJson
 * builds from every copy in the resource stack and caches in a static field until neuLaden clears
 * it. When two copies define the same event, the copy merged later replaces the whole entry.
 */
package braridor.bbs_mod.film.autoaudio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.utils.IOUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Findet den echten Minecraft-Sound zu einem Sound-Ereignis in deinem
 * Resourcepack und stellt ihn als Film-Audiodatei bereit.
 */
public class VanillaSoundAuszug
{
    /**
     * Put in front of every copied file name, so copies made here share one name prefix in the
     * audio folder.
     */
    public static final String PRAEFIX = "auto_audio_";

    /**
     * Merged sounds.json cache. It stays null until a load succeeds with at least one resource, so
     * a failed or empty load is tried again on the next call.
     */
    private static JsonObject soundsJson;

    private VanillaSoundAuszug()
    {}

    /**
     * Hole (oder erzeuge) den Film-Sound für ein Vanilla-Sound-Ereignis.
     *
     * @param soundEreignis z.B. minecraft:block.stone.break
     * @return ein Audio-Link nach assets/audio/, oder null wenn unbekannt
     */
    public static Link holen(Identifier soundEreignis)
    {
        if (soundEreignis == null)
        {
            return null;
        }

        // Dots and slashes both become underscores, e.g. minecraft:block.stone.break gives
        // auto_audio_block_stone_break. The namespace is not part of the name, so events with the
        // same path in different namespaces share one file.
        String dateiName = PRAEFIX + soundEreignis.getPath().replace('.', '_').replace('/', '_');
        File ordner = BBSMod.getAudioFolder();
        File ziel = new File(ordner, dateiName + ".ogg");

        // An existing file counts as a finished copy and is returned without reading any pack, so
        // a later pack change does not reach a file that is already on disk.
        if (ziel.exists())
        {
            return Link.assets("audio/" + dateiName + ".ogg");
        }

        // Null when the event has no entry in the merged sounds.json or the entry lists no usable
        // sound.
        Identifier quelle = oggRessource(soundEreignis);

        if (quelle == null)
        {
            return null;
        }

        try
        {
            Optional<Resource> ressource = Minecraft.getInstance().getResourceManager().getResource(quelle);

            if (ressource.isEmpty())
            {
                return null;
            }

            // Creates the audio folder on the first copy so Files.copy has a parent directory to
            // write into.
            ordner.mkdirs();

            try (InputStream input = ressource.get().open())
            {
                // REPLACE_EXISTING lets the copy overwrite a file that appeared after the exists
                // check.
                Files.copy(input, ziel.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            return Link.assets("audio/" + dateiName + ".ogg");
        }
        catch (Exception e)
        {
            // Any read or copy failure is logged and reported as null, the same as an unknown
            // event. A partly written file is removed so the next call copies it again.
            e.printStackTrace();
            ziel.delete();

            return null;
        }
    }

    /**
     * Aus sounds.json die erste echte .ogg-Aufnahme-Ressource finden,
     * die zu diesem Ereignis gehört (wählt z.B. eine der break1-3.ogg).
     */
    private static Identifier oggRessource(Identifier soundEreignis)
    {
        JsonObject json = soundsJson();

        if (json == null)
        {
            return null;
        }

        // sounds.json keys are event paths without a namespace, so only the path is looked up.
        JsonElement eintrag = json.get(soundEreignis.getPath());

        if (eintrag == null || !eintrag.isJsonObject())
        {
            return null;
        }

        JsonElement liste = eintrag.getAsJsonObject().get("sounds");

        if (liste == null || !liste.isJsonArray())
        {
            return null;
        }

        JsonArray sounds = liste.getAsJsonArray();

        // Returns the first usable entry in list order, not a random one. For an event listing
        // break1, break2 and break3, break1 is always chosen.
        for (int i = 0; i < sounds.size(); i++)
        {
            JsonElement ton = sounds.get(i);
            String pfad = null;

            if (ton.isJsonPrimitive())
            {
                pfad = ton.getAsString();
            }
            else if (ton.isJsonObject())
            {
                JsonObject objekt = ton.getAsJsonObject();

                // Entries of type event point at another event rather than a file, so they are
                // skipped, not followed.
                if (objekt.has("type") && "event".equals(objekt.get("type").getAsString()))
                {
                    continue;
                }

                if (objekt.has("name"))
                {
                    pfad = objekt.get("name").getAsString();
                }
            }

            if (pfad == null || pfad.isEmpty())
            {
                continue;
            }

            // The event's namespace is the default, and a "ns:" prefix in the entry overrides it.
            // For example "block/stone/break1" under minecraft becomes
            // minecraft:sounds/block/stone/break1.ogg.
            String namensraum = soundEreignis.getNamespace();
            int doppelpunkt = pfad.indexOf(':');

            if (doppelpunkt >= 0)
            {
                namensraum = pfad.substring(0, doppelpunkt);
                pfad = pfad.substring(doppelpunkt + 1);
            }

            if (!pfad.endsWith(".ogg"))
            {
                pfad = pfad + ".ogg";
            }

            return Identifier.fromNamespaceAndPath(namensraum, "sounds/" + pfad);
        }

        return null;
    }

    /**
     * Builds the merged sounds.json on first use by reading every minecraft:sounds.json in the
     * resource stack and adding each top-level event into one object.
     */
    private static JsonObject soundsJson()
    {
        if (soundsJson == null)
        {
            try
            {
                Identifier id = Identifier.fromNamespaceAndPath("minecraft", "sounds.json");
                List<Resource> stapel = Minecraft.getInstance().getResourceManager().getResourceStack(id);
                JsonObject zusammen = new JsonObject();

                for (Resource ressource : stapel)
                {
                    try (InputStream input = ressource.open())
                    {
                        // A root that is not a JSON object throws here. The exception reaches the
                        // outer catch, which drops the whole merge and leaves the cache null.
                        JsonObject teil = JsonParser.parseString(IOUtils.readText(input)).getAsJsonObject();

                        for (Map.Entry<String, JsonElement> paar : teil.entrySet())
                        {
                            // JsonObject.add replaces an existing key, so a later copy's entry for
                            // an event replaces an earlier one's entry entirely.
                            zusammen.add(paar.getKey(), paar.getValue());
                        }
                    }
                }

                if (!stapel.isEmpty())
                {
                    soundsJson = zusammen;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return soundsJson;
    }

    /** Cache leeren */
    public static void neuLaden()
    {
        // Only the parsed JSON is dropped. Files already copied into the audio folder stay, and
        // holen keeps returning them.
        soundsJson = null;
    }
}
