// Stand-in for the Fabric loader's public API (host; not rebuilt).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;

public final class FabricLoader
{
    private static final FabricLoader INSTANCE = new FabricLoader();
    /** The optional mods the code asks for, by the class of their stand-in in stubs/. */
    private static final Map<String, String> OPTIONAL_MODS = Map.of(
        "physicsmod", "net.diebuddies.physics.PhysicsMod",
        "flashback", "com.moulberry.flashback.Flashback");

    private Set<String> modIds;

    private FabricLoader()
    {}

    public static FabricLoader getInstance()
    {
        return INSTANCE;
    }

    /** {@code run/} under the working directory (created when missing). */
    public Path getGameDir()
    {
        return createDirectory(Paths.get("run").toAbsolutePath());
    }

    /** {@code run/config} under the working directory (created when missing). */
    public Path getConfigDir()
    {
        return createDirectory(this.getGameDir().resolve("config"));
    }

    public EnvType getEnvironmentType()
    {
        return EnvType.CLIENT;
    }

    /** True when the system property {@code fabric.development} is "true". */
    public boolean isDevelopmentEnvironment()
    {
        return Boolean.getBoolean("fabric.development");
    }

    /**
     * True for the id and the provided ids of the fabric.mod.json on the class path, and for an
     * optional mod whose stand-in is on the class path.
     */
    public boolean isModLoaded(String id)
    {
        return this.getModIds().contains(id) || (OPTIONAL_MODS.containsKey(id) && onClassPath(OPTIONAL_MODS.get(id)));
    }

    private static boolean onClassPath(String className)
    {
        try
        {
            Class.forName(className, false, FabricLoader.class.getClassLoader());

            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    private synchronized Set<String> getModIds()
    {
        if (this.modIds == null)
        {
            Set<String> ids = new LinkedHashSet<>();
            JsonObject json = readModJson();

            if (json != null)
            {
                if (json.has("id"))
                {
                    ids.add(json.get("id").getAsString());
                }

                if (json.has("provides"))
                {
                    for (JsonElement provided : json.getAsJsonArray("provides"))
                    {
                        ids.add(provided.getAsString());
                    }
                }
            }

            this.modIds = Collections.unmodifiableSet(ids);
        }

        return this.modIds;
    }

    /** The fabric.mod.json from the class path, or null when there is none. */
    public static JsonObject readModJson()
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        if (loader == null)
        {
            loader = FabricLoader.class.getClassLoader();
        }

        try (InputStream stream = loader.getResourceAsStream("fabric.mod.json"))
        {
            if (stream == null)
            {
                return null;
            }

            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private static Path createDirectory(Path path)
    {
        try
        {
            return Files.createDirectories(path);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
