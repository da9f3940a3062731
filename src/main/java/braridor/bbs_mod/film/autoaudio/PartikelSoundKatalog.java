/*
 * Resolves a particle type to a sound identifier. finde first tries block particles, deriving the
 * block from the id in arguments and taking that block's break sound. Otherwise it looks the
 * particle up in a lazily built table. That table merges a bundled resource first and an optional
 * user JSON file second, so user rows override or delete bundled ones. The map is cached in a
 * static field until neuLaden clears it. Sounds found in the table are checked against the sound
 * registry, and unknown ones are logged and yield null.
 */
package braridor.bbs_mod.film.autoaudio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.forms.forms.utils.ParticleSettings;
import braridor.bbs_mod.utils.IOUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Loest einen Partikel-Typ auf einen Minecraft-Ton auf. Block-Partikel nehmen den Bruch-Ton ihres Blocks,
 * alle anderen die Tabelle {@code bbs:auto_audio/partikel_sounds.json}, ergaenzt durch die Nutzerdatei
 * {@code auto_audio.json} im Einstellungsordner.
 */
public class PartikelSoundKatalog
{
    /** Pfad zur mitgelieferten Tabelle. */
    public static final Identifier RESSOURCE = Identifier.fromNamespaceAndPath("bbs", "auto_audio/partikel_sounds.json");

    /** Nutzerdatei im Einstellungsordner; ihre Eintraege ueberschreiben die der Tabelle. */
    public static final String NUTZER_DATEI = "auto_audio.json";

    /**
     * Null until the first tabelle() call builds it, and again after neuLaden.
     */
    private static Map<Identifier, Identifier> tabelle;

    private PartikelSoundKatalog()
    {}

    /**
     * Der Ton zu diesen Partikeleinstellungen, oder {@code null}. Ein Ton aus der Tabelle, den es in der
     * Registry nicht gibt, wird gemeldet und uebersprungen.
     */
    public static Identifier finde(ParticleSettings settings)
    {
        if (settings == null || settings.particle == null)
        {
            return null;
        }

        // The table is only a fallback: it is consulted when no block sound can be derived, even
        // for block particle types.
        Identifier ausBlock = PartikelSoundKatalog.ausBlockPartikel(settings);

        if (ausBlock != null)
        {
            return ausBlock;
        }

        Identifier ausTabelle = PartikelSoundKatalog.tabelle().get(settings.particle);

        // Only table results get this registry check; block break sounds already come from a
        // registered SoundType.
        if (ausTabelle != null && BuiltInRegistries.SOUND_EVENT.getValue(ausTabelle) == null)
        {
            System.err.println("[Auto Audio] Ton-id '" + ausTabelle + "' fuer partikel '" + settings.particle
                + "' gibt es in dieser Minecraft-version nicht — uebersprungen.");

            return null;
        }

        return ausTabelle;
    }

    /**
     * Block-Partikel tragen ihren Block als Id in {@code arguments}; geliefert wird dessen Bruch-Ton.
     */
    private static Identifier ausBlockPartikel(ParticleSettings settings)
    {
        if (!PartikelSoundKatalog.istBlockPartikel(settings.particle))
        {
            return null;
        }

        String args = settings.arguments == null ? "" : settings.arguments.trim();

        // Arguments are trimmed first, so leading spaces don't matter. Text starting with '{' is
        // treated as carrying no plain block id and yields no sound.
        if (args.isEmpty() || args.charAt(0) == '{')
        {
            /* Ohne Block-Id nichts abzuleiten. */
            return null;
        }

        try
        {
            Identifier blockId = Identifier.parse(args);
            Block block = BuiltInRegistries.BLOCK.getValue(blockId);

            // An id that resolves to air counts as unknown unless the argument itself ends with
            // "air". So a mistyped "minecraft:stne" returns null, while "minecraft:air" goes on.
            if (block == Blocks.AIR && !args.endsWith("air"))
            {
                return null;
            }

            BlockState state = block.defaultBlockState();
            SoundType typ = state.getSoundType();
            // A missing SoundType or break sound gives null instead of throwing.
            SoundEvent ton = typ == null ? null : typ.getBreakSound();

            return ton == null ? null : ton.location();
        }
        catch (Exception e)
        {
            // Malformed ids land here and return null, which sends finde on to the table.
            return null;
        }
    }

    /** Block-Partikel-Typen tragen ihr Material im {@code arguments}-Feld statt im Typ selbst. */
    private static boolean istBlockPartikel(Identifier particle)
    {
        if (!"minecraft".equals(particle.getNamespace()))
        {
            return false;
        }

        String pfad = particle.getPath();

        // Only these four paths in the minecraft namespace are treated as block particles; any
        // other namespace always falls through to the table.
        return pfad.equals("block") || pfad.equals("falling_dust") || pfad.equals("dust_pillar") || pfad.equals("block_crumble");
    }

    /** Verwirft die geladene Tabelle, damit sie beim naechsten Zugriff neu gelesen wird. */
    public static void neuLaden()
    {
        // The next finde rereads both sources, picking up edits to the user file.
        PartikelSoundKatalog.tabelle = null;
    }

    private static Map<Identifier, Identifier> tabelle()
    {
        if (PartikelSoundKatalog.tabelle == null)
        {
            Map<Identifier, Identifier> geladen = new HashMap<>();

            // Order matters: the bundled resource is read first and the user file second, so user
            // rows win. A null result from either read is skipped, so the user file still loads
            // when the resource is missing.
            PartikelSoundKatalog.einlesen(geladen, PartikelSoundKatalog.ressourceLesen());
            PartikelSoundKatalog.einlesen(geladen, PartikelSoundKatalog.nutzerDateiLesen());

            // The map is cached even when a read failed, so a failed source is not retried until
            // neuLaden.
            PartikelSoundKatalog.tabelle = geladen;
        }

        return PartikelSoundKatalog.tabelle;
    }

    /** Zeile pro Partikel-Id; wer statt eines Tons einen leeren String schreibt, nimmt den Eintrag weg. */
    private static void einlesen(Map<Identifier, Identifier> ziel, JsonObject json)
    {
        if (json == null)
        {
            return;
        }

        for (Map.Entry<String, JsonElement> eintrag : json.entrySet())
        {
            String schluessel = eintrag.getKey();

            /* Schluessel mit Unterstrich sind Anmerkungen. */
            if (schluessel.startsWith("_") || !eintrag.getValue().isJsonPrimitive())
            {
                continue;
            }

            try
            {
                Identifier partikel = Identifier.parse(schluessel);
                String wert = eintrag.getValue().getAsString().trim();

                // For example, "minecraft:flame": "" in the user file removes a bundled flame
                // mapping.
                if (wert.isEmpty())
                {
                    ziel.remove(partikel);
                }
                else
                {
                    ziel.put(partikel, Identifier.parse(wert));
                }
            }
            catch (Exception e)
            {
                // A bad row is skipped on its own; the rows before and after it still apply.
                System.err.println("[Auto Audio] Zeile '" + schluessel + "' in der partikel-sound-tabelle ist keine gueltige id — uebersprungen.");
            }
        }
    }

    private static JsonObject ressourceLesen()
    {
        try
        {
            // The bundled table is looked up through the client's resource manager.
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(PartikelSoundKatalog.RESSOURCE);

            if (resource.isPresent())
            {
                try (InputStream in = resource.get().open())
                {
                    return JsonParser.parseString(IOUtils.readText(in)).getAsJsonObject();
                }
            }

            System.err.println("[Auto Audio] " + PartikelSoundKatalog.RESSOURCE + " fehlt — ohne tabelle kennt Auto Audio nur block-partikel.");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Returns null when the resource is absent or on any read or parse error, including JSON
        // whose top level is not an object.
        return null;
    }

    private static JsonObject nutzerDateiLesen()
    {
        File datei = BBSMod.getSettingsPath(PartikelSoundKatalog.NUTZER_DATEI);

        // A missing user file is normal and silent; only an unreadable or invalid one is logged.
        if (!datei.exists())
        {
            return null;
        }

        try
        {
            return JsonParser.parseString(IOUtils.readText(datei)).getAsJsonObject();
        }
        catch (Exception e)
        {
            /* Eine ungueltige Nutzerdatei wird gemeldet und ignoriert. */
            System.err.println("[Auto Audio] " + datei + " ist kein gueltiges JSON — wird ignoriert: " + e.getMessage());

            return null;
        }
    }
}
