/*
 * Keeps a client-side cache of one uploaded texture per ragdoll UUID. Registration is queued onto
 * the client thread through Minecraft.execute, from either a BBS link resolved under config/bbs or
 * a file path. Both routes read the image, register it with the texture manager, close any texture
 * it replaces, and only then publish the identifier. get and has read the identifier map. remove
 * drops one entry and defers the close. clearAll closes and drops everything.
 */
package braridor.bbs_mod.staff;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RagdollTextureRegistry
{
    private static final Logger LOG = LoggerFactory.getLogger("bbs/ragdoll-texture");

    /** Ragdoll UUID -> registered resource location (already uploaded). */
    private static final Map<UUID, Identifier> TEXTURES = new ConcurrentHashMap<>();

    /** Keep generated textures alive so they can be closed on removal. */
    private static final Map<UUID, DynamicTexture> DYNAMIC = new ConcurrentHashMap<>();

    private RagdollTextureRegistry()
    {}

    public static Identifier get(UUID uuid)
    {
        // A null UUID is answered directly, because ConcurrentHashMap rejects null keys.
        return uuid == null ? null : TEXTURES.get(uuid);
    }

    public static int size()
    {
        return TEXTURES.size();
    }

    public static boolean has(UUID uuid)
    {
        return uuid != null && TEXTURES.containsKey(uuid);
    }

    /** Closes every cached ragdoll texture, on the client thread when available. */
    public static void clearAll()
    {
        Minecraft mc = Minecraft.getInstance();
        // Without a client instance, the entries are cleared at once on the calling thread.
        if (mc == null)
        {
            doClearAll();
            return;
        }

        // Otherwise the clear waits on the client queue, and get keeps returning the old
        // identifiers until it runs.
        mc.execute(RagdollTextureRegistry::doClearAll);
    }

    private static void doClearAll()
    {
        // Counted before closing so the log reports how many entries existed.
        int n = DYNAMIC.size();
        for (Map.Entry<UUID, DynamicTexture> e : DYNAMIC.entrySet())
        {
            // Each close has its own guard, so one failing texture does not stop the rest from
            // being closed.
            try
            {
                e.getValue().close();
            }
            catch (Throwable ignored)
            {}
        }
        DYNAMIC.clear();
        TEXTURES.clear();
        LOG.info("Cleared {} ragdoll textures", n);
    }

    /** Closes and forgets a single ragdoll's texture. */
    public static void remove(UUID uuid)
    {
        if (uuid == null)
        {
            return;
        }

        // The identifier goes first, so get stops returning it at once even though the close waits
        // for the client thread.
        TEXTURES.remove(uuid);
        DynamicTexture tex = DYNAMIC.remove(uuid);

        if (tex != null)
        {
            /* The texture is freed on the client render thread; defer there. */
            try
            {
                Minecraft mc = Minecraft.getInstance();
                if (mc != null)
                {
                    mc.execute(() ->
                    {
                        try { tex.close(); } catch (Throwable ignored) {}
                    });
                }
            }
            catch (Throwable ignored)
            {}
        }
    }

    /**
     * Schedules registering the texture for ragdoll {@code uuid} resolved from {@code bbsLink}.
     * Work runs on the client thread via Minecraft.execute.
     */
    public static void scheduleRegister(UUID uuid, String bbsLink)
    {
        // Outside a client environment it returns before any client class is touched.
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT)
        {
            return;
        }
        if (uuid == null || bbsLink == null || bbsLink.isEmpty())
        {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null)
        {
            return;
        }

        // registerNow runs later on the client thread; its failures are logged there and never
        // reach this caller.
        mc.execute(() -> registerNow(uuid, bbsLink));
    }

    /**
     * Registers directly from an on-disk file, on the client thread.
     */
    public static void scheduleRegisterFromFile(UUID uuid, Path file)
    {
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT)
        {
            return;
        }
        if (uuid == null || file == null)
        {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null)
        {
            return;
        }

        mc.execute(() -> registerNowFromFile(uuid, file));
    }

    private static void registerNowFromFile(UUID uuid, Path file)
    {
        try
        {
            // A missing file only warns, leaving any texture already registered for this UUID in
            // place.
            if (!Files.isRegularFile(file))
            {
                LOG.warn("Texture file not found: {}", file);
                return;
            }

            NativeImage img;
            try (InputStream in = Files.newInputStream(file))
            {
                img = NativeImage.read(in);
            }

            // The path is derived from the UUID alone, so re-registering a UUID reuses its
            // identifier. For example, 0a1b2c3d-0000-0000-0000-000000000001 becomes
            // bbs:ragdoll/0a1b2c3d_0000_0000_0000_000000000001.
            String texId = "ragdoll/" + uuid.toString().toLowerCase(Locale.ROOT).replace('-', '_');
            Identifier id = Identifier.fromNamespaceAndPath("bbs", texId);
            DynamicTexture tex = new DynamicTexture(id::toString, img);

            Minecraft.getInstance().getTextureManager().register(id, tex);

            // put returns the texture this one replaces; closing it frees the old image now that
            // the manager points at the new one.
            DynamicTexture prev = DYNAMIC.put(uuid, tex);
            if (prev != null)
            {
                try { prev.close(); } catch (Throwable ignored) {}
            }

            // Published last, so has turns true only after the texture is registered.
            TEXTURES.put(uuid, id);
            LOG.info("Registered staff texture {} -> {}", uuid, file.getFileName());
        }
        catch (Throwable t)
        {
            // Read, decode and registration failures all end here; the identifier map is left
            // unchanged.
            LOG.error("Failed to register staff texture for {} file={}", uuid, file, t);
        }
    }

    private static void registerNow(UUID uuid, String bbsLink)
    {
        try
        {
            // Same steps as registerNowFromFile, but the file comes from the link.
            Path file = resolveBBSPath(bbsLink);
            if (file == null || !Files.isRegularFile(file))
            {
                LOG.warn("Ragdoll texture file not found for link {} -> {}", bbsLink, file);
                return;
            }

            NativeImage img;
            try (InputStream in = Files.newInputStream(file))
            {
                img = NativeImage.read(in);
            }

            String texId = "ragdoll/" + uuid.toString().toLowerCase(Locale.ROOT).replace('-', '_');
            Identifier id = Identifier.fromNamespaceAndPath("bbs", texId);
            DynamicTexture tex = new DynamicTexture(id::toString, img);

            Minecraft.getInstance().getTextureManager().register(id, tex);

            DynamicTexture prev = DYNAMIC.put(uuid, tex);
            if (prev != null)
            {
                try { prev.close(); } catch (Throwable ignored) {}
            }

            TEXTURES.put(uuid, id);
            LOG.info("Registered ragdoll texture {} -> {}", uuid, id);
        }
        catch (Throwable t)
        {
            LOG.error("Failed to register ragdoll texture for {} link={}", uuid, bbsLink, t);
        }
    }

    /** Maps the BBS source (prefix before ':', default "assets") to its file root under config/bbs. */
    private static Path resolveBBSPath(String bbsLink)
    {
        String link = bbsLink.trim();
        String source;
        String rel;

        int colon = link.indexOf(':');
        // A prefix counts only when the colon is past position 0. For example, "skins:a.png" reads
        // from config/bbs/skins/a.png, while ":a.png" keeps source assets and relative path
        // ":a.png".
        if (colon > 0)
        {
            source = link.substring(0, colon);
            rel = link.substring(colon + 1);
        }
        else
        {
            source = "assets";
            rel = link;
        }

        // Backslashes become slashes, and one leading slash is dropped so resolve treats the rest
        // as relative instead of replacing the base with an absolute path.
        rel = rel.replace('\\', '/');
        if (rel.startsWith("/"))
        {
            rel = rel.substring(1);
        }

        Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
        return gameDir.resolve("config").resolve("bbs").resolve(source).resolve(rel);
    }
}
