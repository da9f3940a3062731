package com.norraria.bbstools.client.ragdoll;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a {@code RagdollHook} with PhysicsMod's {@code RagdollMapper} via
 * a dynamic {@link java.lang.reflect.Proxy} implementation — PhysicsMod is an
 * optional runtime dependency and not present in the compile classpath, so we
 * cannot reference its classes statically. Instead we:
 *
 * <ol>
 *   <li>Check {@link FabricLoader#isModLoaded(String)} for {@code physicsmod}.</li>
 *   <li>Resolve {@code net.diebuddies.physics.ragdoll.RagdollHook} and
 *       {@code net.diebuddies.physics.ragdoll.RagdollMapper} by name.</li>
 *   <li>Build a {@link java.lang.reflect.Proxy} that implements the hook
 *       and routes every call to {@link #handleHookCall}.</li>
 *   <li>Register the proxy via {@code RagdollMapper.addHook(...)}.</li>
 * </ol>
 *
 * <p>If PhysicsMod is missing or the reflection fails, {@link #init()} only logs
 * and BBSTools operates independently of any ragdoll system.
 */
public final class BBSPhysicsModBridge {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/physicsmod-bridge");
    private static volatile boolean initialized;

    private BBSPhysicsModBridge() {}

    public static void init() {
        if (initialized) return;
        // Set before the loader check, so init runs at most once, even when PhysicsMod is missing
        // or registration fails; there is no retry.
        initialized = true;

        if (!FabricLoader.getInstance().isModLoaded("physicsmod")) {
            LOG.info("PhysicsMod not loaded — BBS verlet ragdoll fallback remains active");
            return;
        }

        try {
            Class<?> hookCls = Class.forName("net.diebuddies.physics.ragdoll.RagdollHook");
            Class<?> mapperCls = Class.forName("net.diebuddies.physics.ragdoll.RagdollMapper");

            // The proxy is defined in the hook interface's own class loader, so that interface is
            // visible to it.
            Object hook = Proxy.newProxyInstance(
                hookCls.getClassLoader(),
                new Class[]{ hookCls },
                BBSPhysicsModBridge::handleHookCall
            );

            Method addHook = mapperCls.getMethod("addHook", hookCls);
            // The null receiver requires addHook to be static.
            addHook.invoke(null, hook);
            LOG.info("Registered BBSTools RagdollHook with PhysicsMod via reflection proxy");
        } catch (ClassNotFoundException cnfe) {
            LOG.info("PhysicsMod classes not on classpath: {}", cnfe.getMessage());
        } catch (Throwable t) {
            LOG.warn("Failed to register PhysicsMod ragdoll hook: {}", t.toString());
        }
    }

    /**
     * Dispatcher for every PhysicsMod hook invocation routed through our proxy.
     *
     * <ul>
     *   <li>{@code map(ragdoll, entity)} — notifies {@link ActorRagdollProxy} and
     *       registers the ragdoll with {@link PhysicsRagdollRegistry}.</li>
     *   <li>Calls for BBS actor entities are only logged.</li>
     *   <li>Every call returns {@code null}; nothing is overridden.</li>
     * </ul>
     */
    private static Object handleHookCall(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        // The second argument is treated as the entity for every hook method, not only for map.
        Object entity = args != null && args.length >= 2 ? args[1] : null;

        // On ragdoll creation, notify the proxy bookkeeping and the registry.
        if ("map".equals(name) && args != null && args.length >= 2) {
            Object ragdoll = args[0];
            ActorRagdollProxy.onRagdollCreated(ragdoll, entity);
            PhysicsRagdollRegistry.register(ragdoll);
        }

        // Pass-through: PhysicsMod's own logic handles every call; we merely observe.
        if (!isActorEntity(entity)) {
            // Every call returns null, so hook methods need void or reference return types; a null
            // returned for a primitive return type makes the proxy throw NullPointerException.
            return null;
        }
        if ("map".equals(name)) {
            LOG.debug("[bbs-hook] map(actor) — pass-through");
        } else if ("filterCuboidsFromEntities".equals(name)) {
            LOG.debug("[bbs-hook] filterCuboidsFromEntities(actor) — pass-through");
        }
        return null;
    }

    private static boolean isActorEntity(Object entity) {
        if (entity == null) return false;
        try {
            // Looked up on every call; if BBS's ActorEntity class is absent, nothing counts as an
            // actor.
            Class<?> actorCls = Class.forName("braridor.bbs_mod.entity.ActorEntity");
            return actorCls.isInstance(entity);
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
