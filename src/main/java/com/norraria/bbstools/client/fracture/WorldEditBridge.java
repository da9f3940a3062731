package com.norraria.bbstools.client.fracture;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime-bridge for importing a WorldEdit region selection.
 *
 * <p>WorldEdit is accessed purely via reflection, so nothing breaks
 * when it isn't installed; we probe for it and return null (with a
 * log line) when it isn't there. The following classes are used when
 * present:
 * {@code com.sk89q.worldedit.WorldEdit},
 * {@code com.sk89q.worldedit.fabric.FabricAdapter},
 * {@code com.sk89q.worldedit.session.SessionOwner}.</p>
 *
 * <p><b>Singleplayer only.</b> LocalSession lookup requires a
 * {@code ServerPlayer} on the integrated server. If the session can't
 * be resolved OR the selection is empty, we log and return null.</p>
 */
public final class WorldEditBridge {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/worldedit");

    /**
     * null means not yet probed. Two threads racing may both probe, but each reaches the same
     * answer.
     */
    private static volatile Boolean cachedAvailable;

    private WorldEditBridge() { }

    /**
     * Returns {@code true} if a WorldEdit-compatible mod is present.
     * Result is cached after the first probe.
     */
    public static boolean isAvailable() {
        if (cachedAvailable != null) return cachedAvailable;
        try {
            // The mod-id check alone is not trusted. The class load below also has to succeed.
            if (!FabricLoader.getInstance().isModLoaded("worldedit")) {
                cachedAvailable = false;
                return false;
            }
            Class.forName("com.sk89q.worldedit.WorldEdit");
            cachedAvailable = true;
            return true;
        } catch (Throwable t) {
            cachedAvailable = false;
            return false;
        }
    }

    /**
     * Import the currently-selected region from WorldEdit.
     *
     * @return {@code [min, max]} {@link BlockPos} array OR {@code null}
     *         if WorldEdit is missing, the integrated server isn't up,
     *         or the player has no selection.
     */
    public static BlockPos[] getCurrentSelection() {
        if (!isAvailable()) {
            LOG.info("[worldedit] not available — install worldedit-mod or check fabric.mod.json id");
            return null;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.player == null) return null;
            if (mc.getSingleplayerServer() == null) {
                LOG.warn("[worldedit] no integrated server — selection import only works in singleplayer");
                return null;
            }

            // Resolve the ServerPlayer for the current client player by UUID.
            Object serverPlayer = mc.getSingleplayerServer()
                .getPlayerList()
                .getPlayer(mc.player.getUUID());
            if (serverPlayer == null) {
                LOG.warn("[worldedit] couldn't resolve ServerPlayerEntity for current client player");
                return null;
            }

            // FabricAdapter.adaptPlayer(ServerPlayer) -> SessionOwner
            Class<?> adapterCls = Class.forName("com.sk89q.worldedit.fabric.FabricAdapter");
            // getMethod needs an exact parameter-type match, so this fails if the adapter only
            // declares a supertype of ServerPlayer.
            Method adaptPlayer = adapterCls.getMethod("adaptPlayer", ServerPlayer.class);
            Object actor = adaptPlayer.invoke(null, serverPlayer);
            if (actor == null) {
                LOG.warn("[worldedit] adaptPlayer returned null");
                return null;
            }

            // WorldEdit.getInstance().getSessionManager().get(actor) -> LocalSession
            Class<?> weCls = Class.forName("com.sk89q.worldedit.WorldEdit");
            Object we = weCls.getMethod("getInstance").invoke(null);
            Object sessionMgr = weCls.getMethod("getSessionManager").invoke(we);
            Class<?> sessionOwnerCls = Class.forName("com.sk89q.worldedit.session.SessionOwner");
            // The lookup runs on the runtime class of the manager, with SessionOwner as the
            // declared parameter type.
            Method getSession = sessionMgr.getClass().getMethod("get", sessionOwnerCls);
            Object session = getSession.invoke(sessionMgr, actor);
            if (session == null) {
                LOG.warn("[worldedit] session manager returned null session for player");
                return null;
            }

            // The world-aware getSelection overload needs a WE-adapted
            // world; if adapting fails, proceed without one.
            Object weWorld = null;
            try {
                Method adaptWorld = adapterCls.getMethod("adapt", Level.class);
                // Any failure here, including a missing client level, leaves weWorld null. Only
                // the one-argument overload is affected.
                weWorld = adaptWorld.invoke(null, mc.level);
            } catch (Throwable ignored) { }

            Method getSelection = null;
            // Match getSelection by name + param count, preferring the
            // overload that accepts the adapted world.
            for (Method m : session.getClass().getMethods()) {
                if (!"getSelection".equals(m.getName())) continue;
                int pc = m.getParameterCount();
                if (pc == 1 && weWorld != null && m.getParameterTypes()[0].isInstance(weWorld)) {
                    getSelection = m;
                    break;
                }
                if (pc == 0 && getSelection == null) {
                    getSelection = m;  // fallback, but keep looking for the 1-arg
                }
            }
            if (getSelection == null) {
                LOG.warn("[worldedit] no getSelection() method found on LocalSession");
                return null;
            }

            // Try every getSelection overload with at most one parameter
            // until one yields a region, remembering the last failure.
            Object region = null;
            Throwable lastEx = null;
            // getMethods() has no guaranteed order, so which overload answers first is not fixed.
            // The first non-null region wins.
            for (Method m : session.getClass().getMethods()) {
                if (!"getSelection".equals(m.getName())) continue;
                int pc = m.getParameterCount();
                if (pc > 1) continue;
                try {
                    // When weWorld is null, one-argument overloads are called with a null world.
                    // Whatever they throw becomes lastEx.
                    region = pc == 0 ? m.invoke(session) : m.invoke(session, weWorld);
                    if (region != null) {
                        getSelection = m;
                        break;
                    }
                } catch (InvocationTargetException ite) {
                    // The cause tells which failure it was, e.g.
                    // IncompleteRegionException when nothing is selected.
                    lastEx = ite.getCause() != null ? ite.getCause() : ite;
                } catch (Throwable t) {
                    lastEx = t;
                }
            }
            if (region == null) {
                String exClass = lastEx == null ? "(none)" : lastEx.getClass().getSimpleName();
                String exMsg = lastEx == null ? ""
                    : lastEx.getMessage() == null ? "" : ": " + lastEx.getMessage();
                LOG.warn("[worldedit] getSelection failed — [{}]{}", exClass, exMsg);
                // The exception is matched by simple name because WorldEdit classes are only
                // reachable through reflection.
                if (lastEx != null && "IncompleteRegionException".equals(lastEx.getClass().getSimpleName())) {
                    LOG.info("[worldedit] tip: use //pos1 and //pos2 with the wooden axe (default), then click 'Use WorldEdit selection' again");
                }
                return null;
            }
            if (region == null) return null;

            // Read the min/max points via reflection instead of a
            // compile-time dependency.
            Method getMin = region.getClass().getMethod("getMinimumPoint");
            Method getMax = region.getClass().getMethod("getMaximumPoint");
            Object minBV = getMin.invoke(region);
            Object maxBV = getMax.invoke(region);

            BlockPos minP = blockVectorToPos(minBV);
            BlockPos maxP = blockVectorToPos(maxBV);
            LOG.info("[worldedit] selection imported: {} → {}", minP, maxP);
            return new BlockPos[]{ minP, maxP };

        } catch (Throwable t) {
            Throwable cause = t;
            while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
            LOG.warn("[worldedit] selection read failed: [{}] {}",
                cause.getClass().getSimpleName(),
                cause.getMessage());
            return null;
        }
    }

    /**
     * If neither accessors nor public x/y/z fields are found, the corner silently becomes the
     * origin.
     */
    private static BlockPos blockVectorToPos(Object bv) {
        try {
            // Try the getBlockX() / getBlockY() / getBlockZ() accessors
            // first, then fall back to public x/y/z fields.
            int x = ((Number) bv.getClass().getMethod("getBlockX").invoke(bv)).intValue();
            int y = ((Number) bv.getClass().getMethod("getBlockY").invoke(bv)).intValue();
            int z = ((Number) bv.getClass().getMethod("getBlockZ").invoke(bv)).intValue();
            return new BlockPos(x, y, z);
        } catch (Throwable t) {
            try {
                Field xf = bv.getClass().getField("x");
                Field yf = bv.getClass().getField("y");
                Field zf = bv.getClass().getField("z");
                return new BlockPos(
                    ((Number) xf.get(bv)).intValue(),
                    ((Number) yf.get(bv)).intValue(),
                    ((Number) zf.get(bv)).intValue()
                );
            } catch (Throwable ignored) {
                return BlockPos.ZERO;
            }
        }
    }
}
