package com.norraria.bbstools.client.fracture;

import it.unimi.dsi.fastutil.ints.IntList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection-based bridge into PhysicsMod via its
 * {@code PhysicsWorld.addBlockParticle} API and related spawn helpers.
 *
 * <p><b>API surface used:</b></p>
 * <pre>
 * PhysicsMod.instances            : Map&lt;Level, PhysicsMod&gt;
 * PhysicsMod.physicsWorld         : PhysicsWorld
 * PhysicsWorld.addBlockParticle   : (List&lt;Mesh&gt; toAdd,
 *                                    PhysicsEntity blockSetting,
 *                                    List&lt;IRigidBody&gt; output) : void
 * PhysicsWorld.removeBody         : (IRigidBody)
 * Constructor                     : Mesh()                            [no-arg]
 * Mesh fields                     : positions: List&lt;Vector3f&gt;,
 *                                   indices:   IntList,
 *                                   offset:    Vector3f
 * Constructor                     : PhysicsEntity(PhysicsEntity.Type, Object)
 * Enum                            : PhysicsEntity.Type.BLOCK
 * </pre>
 *
 * <p><b>Compatibility:</b> a missing class, missing method, or signature
 * mismatch downgrades to no-op without crash.</p>
 *
 * <p><b>Per-world routing:</b> PhysicsMod has its own {@code PhysicsWorld}
 * per Minecraft {@link Level}. We look up the right one via
 * {@code instances.get(mcWorld)}.</p>
 *
 * <p><b>Limitation:</b> vertices given in {@link #spawnConvex} are treated
 * as a flat polygon (fan triangulation from the first vertex).</p>
 */
public final class FracturePhysicsBridge {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/physicsbridge");

    private static volatile boolean initialized = false;
    private static volatile boolean available = false;

    // PhysicsMod statics
    private static Field physicsModInstancesField;
    private static Field physicsModWorldField;

    // Mesh class
    private static Class<?> meshCls;
    private static Constructor<?> meshCtor;
    private static Field meshPositionsField;
    private static Field meshIndicesField;

    // PhysicsEntity class
    private static Class<?> physicsEntityCls;
    private static Constructor<?> physicsEntityCtor;
    private static Object physicsEntityTypeBlock; // PhysicsEntity.Type.BLOCK enum constant

    // PhysicsWorld methods
    private static Method physicsWorldAddBlockParticle;
    private static Method physicsWorldAddBlockParticleBox; // optional box-shape spawn
    private static Method physicsWorldRemoveBody;

    // Rubble spawn — ParticleSpawner.spawnServerBlockPhysicsParticle (8-arg form)
    private static Method particleSpawnerServerBlock;

    // Smoke bridge — PhysicsWorld.getSmokeDomain() + SmokeDomain.spawnParticle.
    // Stays unavailable if either lookup fails.
    private static Method physicsWorldGetSmokeDomain;
    private static Method smokeDomainSpawnParticle;
    private static volatile boolean smokeAvailable = false;

    // Track all live bodies (and sentinels) by identity so despawnAll
    // and liveBodyCount can account for what this bridge has spawned.
    private static final Map<Object, Boolean> LIVE_BODIES = new IdentityHashMap<>();

    private FracturePhysicsBridge() {}

    public static synchronized void init() {
        if (initialized) return;
        // Set before the mod check and before resolveHandles, so init runs at most once. A failed
        // resolution is never retried, and available stays false.
        initialized = true;
        if (!FabricLoader.getInstance().isModLoaded("physicsmod")) {
            LOG.info("PhysicsMod not loaded — fracture spawning disabled");
            return;
        }
        try {
            // Required handles are the PhysicsMod fields, the Mesh constructor and fields, the
            // PhysicsEntity constructor, BLOCK, addBlockParticle and removeBody. Any missing one
            // throws here. ParticleSpawner, addBlockParticleBox and smoke are optional.
            resolveHandles();
            available = true;
            LOG.info("FracturePhysicsBridge initialised — addBlockParticle path active");
        } catch (Throwable t) {
            available = false;
            LOG.warn("FracturePhysicsBridge init failed — fracture spawning disabled. Reason: {}", t.toString());
        }
    }

    private static void resolveHandles() throws Exception {
        // PhysicsMod statics
        Class<?> physicsModCls = Class.forName("net.diebuddies.physics.PhysicsMod");
        physicsModInstancesField = physicsModCls.getField("instances");
        physicsModWorldField = physicsModCls.getField("physicsWorld");

        // Mesh
        meshCls = Class.forName("net.diebuddies.physics.Mesh");
        meshCtor = meshCls.getDeclaredConstructor();
        meshCtor.setAccessible(true);
        meshPositionsField = meshCls.getField("positions");
        meshIndicesField = meshCls.getField("indices");

        // PhysicsEntity
        physicsEntityCls = Class.forName("net.diebuddies.physics.PhysicsEntity");
        Class<?> physicsEntityTypeCls = Class.forName("net.diebuddies.physics.PhysicsEntity$Type");
        physicsEntityTypeBlock = Enum.valueOf((Class<Enum>) physicsEntityTypeCls.asSubclass(Enum.class), "BLOCK");
        // Public constructor PhysicsEntity(Type, Object)
        physicsEntityCtor = physicsEntityCls.getConstructor(physicsEntityTypeCls, Object.class);

        // PhysicsWorld.addBlockParticle(List<Mesh>, PhysicsEntity, List<IRigidBody>)
        Class<?> physicsWorldCls = Class.forName("net.diebuddies.physics.PhysicsWorld");
        // Requires the exact erased types List, PhysicsEntity and List. getDeclaredMethods lists
        // only methods declared on PhysicsWorld itself, not inherited ones.
        for (Method m : physicsWorldCls.getDeclaredMethods()) {
            if (!"addBlockParticle".equals(m.getName())) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 3
                && params[0] == List.class
                && params[1] == physicsEntityCls
                && params[2] == List.class) {
                physicsWorldAddBlockParticle = m;
                physicsWorldAddBlockParticle.setAccessible(true);
                break;
            }
        }
        if (physicsWorldAddBlockParticle == null) {
            throw new NoSuchMethodException("PhysicsWorld.addBlockParticle(List, PhysicsEntity, List)");
        }

        // PhysicsWorld.addBlockParticleBox(PhysicsEntity) — strictly optional;
        // a missing method does not fail initialisation.
        for (Method m : physicsWorldCls.getDeclaredMethods()) {
            if (!"addBlockParticleBox".equals(m.getName())) continue;
            if (m.getParameterCount() != 1) continue;
            if (m.getParameterTypes()[0] != physicsEntityCls) continue;
            physicsWorldAddBlockParticleBox = m;
            physicsWorldAddBlockParticleBox.setAccessible(true);
            break;
        }
        // Server-block-physics particle spawn. Static method, returns nothing.
        // Used by spawnSimpleBox + spawnDebrisChunk + spawnDebrisChunkWithState.
        try {
            Class<?> particleSpawnerCls = Class.forName("net.diebuddies.minecraft.ParticleSpawner");
            for (Method m : particleSpawnerCls.getDeclaredMethods()) {
                if (!"spawnServerBlockPhysicsParticle".equals(m.getName())) continue;
                // 8 args: state, level, x, y, z, velX, velY, velZ.
                if (m.getParameterCount() == 8) {
                    particleSpawnerServerBlock = m;
                    particleSpawnerServerBlock.setAccessible(true);
                    break;
                }
            }
        } catch (Throwable t) {
            LOG.debug("ParticleSpawner not found: {}", t.toString());
        }

        // PhysicsWorld.removeBody(IRigidBody)
        for (Method m : physicsWorldCls.getDeclaredMethods()) {
            // The first one-argument removeBody is taken without checking its parameter type.
            if ("removeBody".equals(m.getName()) && m.getParameterCount() == 1) {
                physicsWorldRemoveBody = m;
                physicsWorldRemoveBody.setAccessible(true);
                break;
            }
        }
        if (physicsWorldRemoveBody == null) {
            throw new NoSuchMethodException("PhysicsWorld.removeBody(IRigidBody)");
        }

        // Smoke bridge — PhysicsWorld.getSmokeDomain() returns SmokeDomain;
        // SmokeDomain.spawnParticle(double, double, double, float) spawns one
        // smoke puff. If either lookup fails, smoke is OFF
        // (smokeAvailable stays false; the wrapper short-circuits).
        try {
            Class<?> smokeDomainCls = Class.forName("net.diebuddies.physics.smoke.SmokeDomain");
            // getMethod finds public methods, including inherited ones, unlike the declared-method
            // scans above.
            physicsWorldGetSmokeDomain = physicsWorldCls.getMethod("getSmokeDomain");
            physicsWorldGetSmokeDomain.setAccessible(true);
            smokeDomainSpawnParticle = smokeDomainCls.getMethod(
                "spawnParticle",
                double.class, double.class, double.class, float.class
            );
            smokeDomainSpawnParticle.setAccessible(true);
            smokeAvailable = true;
            LOG.info("PhysicsMod SmokeDomain resolved — realistic smoke active");
        } catch (Throwable t) {
            smokeAvailable = false;
            // Falls back to the class's simple name when the throwable carries no message.
            LOG.info("PhysicsMod SmokeDomain not available ({}). Falling back to vanilla SMOKE particles.",
                t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
        }

        LOG.debug("All PhysicsMod fracture reflection handles resolved");
    }

    /** True if PhysicsMod is loaded AND all reflection bindings worked. */
    public static boolean isAvailable() {
        return available;
    }

    /**
     * Spawn a debris body into PhysicsMod. Vertices in body-local frame are
     * fed to a Mesh; the PhysicsEntity carries the world-space transform;
     * the body is added via PhysicsWorld.addBlockParticle.
     *
     * @param verticesLocal body-local-frame vertices (at least 4)
     * @param worldX/Y/Z   spawn position
     * @param rotation     entity rotation
     * @param velocity     initial linear velocity
     * @return the spawned body, or null if PhysicsMod isn't available or nothing was spawned.
     */
    public static Object spawnConvex(Vector3f[] verticesLocal,
                                     double worldX, double worldY, double worldZ,
                                     Quaternionf rotation,
                                     Vector3f velocity) {
        // Fewer than 4 vertices is rejected. The minimum of 4 gives the fan two triangles.
        if (!available || verticesLocal == null || verticesLocal.length < 4) return null;
        try {
            Level mcWorld = Minecraft.getInstance().level;
            if (mcWorld == null) return null;
            Object physicsWorld = getPhysicsWorld(mcWorld);
            if (physicsWorld == null) {
                LOG.debug("No PhysicsWorld for current MC world (PhysicsMod not active here)");
                return null;
            }

            Object mesh = buildMesh(verticesLocal);
            Object entity = buildPhysicsEntity(mcWorld, worldX, worldY, worldZ, rotation, velocity);

            List<Object> output = new ArrayList<>();
            // Only one mesh is passed, so only the first body added to output is kept and tracked.
            physicsWorldAddBlockParticle.invoke(physicsWorld, Collections.singletonList(mesh), entity, output);
            if (output.isEmpty()) return null;
            Object body = output.get(0);
            // IdentityHashMap is not thread-safe, so every access locks on the map. Tracking by
            // identity keeps distinct sentinels from colliding.
            synchronized (LIVE_BODIES) {
                LIVE_BODIES.put(body, Boolean.TRUE);
            }
            return body;
        } catch (Throwable t) {
            Throwable cause = t;
            while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
            LOG.warn("spawnConvex failed: [{}] {}", cause.getClass().getSimpleName(), cause.getMessage());
            LOG.warn("Stack trace:", cause);
            return null;
        }
    }

    /**
     * Spawn a plain stone box via ParticleSpawner.spawnServerBlockPhysicsParticle.
     * Returns a tracking sentinel, or null if the spawner isn't resolved.
     */
    public static Object spawnSimpleBox(double worldX, double worldY, double worldZ) {
        if (!available || particleSpawnerServerBlock == null) {
            LOG.debug("spawnSimpleBox unavailable — ParticleSpawner not resolved");
            return null;
        }
        try {
            Level mcWorld = Minecraft.getInstance().level;
            if (mcWorld == null) return null;
            BlockState stone = Blocks.STONE.defaultBlockState();
            // 8-arg signature: (state, level, x, y, z, velX, velY, velZ)
            // Plain box with a small upward velocity of (0, 0.3, 0).
            particleSpawnerServerBlock.invoke(null, stone, mcWorld, worldX, worldY, worldZ, 0.0, 0.3, 0.0);
            // Void method — we don't get back the body. Track an
            // empty sentinel so despawn()-style accounting still works.
            Object sentinel = new Object();
            synchronized (LIVE_BODIES) {
                LIVE_BODIES.put(sentinel, Boolean.TRUE);
            }
            return sentinel;
        } catch (Throwable t) {
            Throwable cause = t;
            while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
            LOG.warn("spawnSimpleBox failed: [{}] {}", cause.getClass().getSimpleName(), cause.getMessage());
            LOG.warn("Stack trace:", cause);
            return null;
        }
    }

    /**
     * Rubble spawn via
     * {@code ParticleSpawner.spawnServerBlockPhysicsParticle}.
     *
     * <p>Uses a rotating set of debris BlockStates (stone, cobblestone,
     * dirt, oak log, iron block, gravel) so the spawned pieces vary.
     * Position+velocity in world coordinates.</p>
     *
     * @param velX initial velocity X
     * @param velY initial velocity Y
     * @param velZ initial velocity Z
     * @param debrisIndex selects the BlockState per chunk
     */
    public static Object spawnDebrisChunk(double worldX, double worldY, double worldZ,
                                          double velX, double velY, double velZ,
                                          int debrisIndex) {
        if (!available || particleSpawnerServerBlock == null) return null;
        try {
            Level mcWorld = Minecraft.getInstance().level;
            if (mcWorld == null) return null;
            BlockState debrisState = pickDebrisState(debrisIndex);
            particleSpawnerServerBlock.invoke(null, debrisState, mcWorld,
                worldX, worldY, worldZ, velX, velY, velZ);
            Object sentinel = new Object();
            synchronized (LIVE_BODIES) {
                LIVE_BODIES.put(sentinel, Boolean.TRUE);
            }
            return sentinel;
        } catch (Throwable t) {
            Throwable cause = t;
            while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
            LOG.debug("spawnDebrisChunk failed: [{}] {}", cause.getClass().getSimpleName(), cause.getMessage());
            return null;
        }
    }

    /** Debris variant that uses a SPECIFIC BlockState (not
     *  pickDebrisState), so the chunks look like the original block.
     *  An optional blockMode temporarily overrides PhysicsMod's
     *  BlockPhysicsType for the spawn. */
    public static Object spawnDebrisChunkWithState(double worldX, double worldY, double worldZ,
                                                    double velX, double velY, double velZ,
                                                    BlockState state,
                                                    String blockMode) {
        if (!available || particleSpawnerServerBlock == null) return null;
        if (state == null) return null;
        // Runtime BlockPhysicsType override via reflection: mutate
        // ConfigBlocks.PARENT_BLOCK_SETTING.type before the spawn call,
        // restore after.
        Object savedType = null;
        Object parentSetting = null;
        java.lang.reflect.Field typeField = null;
        boolean overrode = false;
        if (blockMode != null && !"default".equals(blockMode)) {
            try {
                Class<?> typeCls = Class.forName("net.diebuddies.physics.settings.blocks.BlockPhysicsType");
                // Upper-cased so lowercase mode strings match enum constant names. An unknown name
                // throws, is logged at debug, and the spawn proceeds with the type unchanged.
                Object newType = Enum.valueOf((Class<Enum>) typeCls, blockMode.toUpperCase());
                Class<?> configBlocksCls = Class.forName("net.diebuddies.config.ConfigBlocks");
                java.lang.reflect.Field parentField = configBlocksCls.getField("PARENT_BLOCK_SETTING");
                parentSetting = parentField.get(null);
                if (parentSetting != null) {
                    typeField = parentSetting.getClass().getField("type");
                    savedType = typeField.get(parentSetting);
                    typeField.set(parentSetting, newType);
                    // overrode is set only after the write succeeds, so finally restores only a
                    // value this call actually changed.
                    overrode = true;
                }
            } catch (Throwable t) {
                LOG.debug("blockMode override '{}' failed: {}", blockMode, t.toString());
            }
        }
        try {
            Level mcWorld = Minecraft.getInstance().level;
            // This early return still runs the finally block, so the config override is undone.
            if (mcWorld == null) return null;
            particleSpawnerServerBlock.invoke(null, state, mcWorld,
                worldX, worldY, worldZ, velX, velY, velZ);
            Object sentinel = new Object();
            synchronized (LIVE_BODIES) {
                LIVE_BODIES.put(sentinel, Boolean.TRUE);
            }
            return sentinel;
        } catch (Throwable t) {
            Throwable cause = t;
            while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
            LOG.debug("spawnDebrisChunkWithState failed: [{}] {}", cause.getClass().getSimpleName(), cause.getMessage());
            return null;
        } finally {
            // Restore the original config type after the spawn call.
            if (overrode && typeField != null && parentSetting != null) {
                try {
                    typeField.set(parentSetting, savedType);
                } catch (Throwable ignored) {}
            }
        }
    }

    /** Convenience overload without a blockMode override. */
    public static Object spawnDebrisChunkWithState(double worldX, double worldY, double worldZ,
                                                    double velX, double velY, double velZ,
                                                    BlockState state) {
        return spawnDebrisChunkWithState(worldX, worldY, worldZ, velX, velY, velZ, state, null);
    }

    // ---------- BBS-emitter fracture/shard/particles spawn ----------
    //
    // Routes spawns through BBS's PhysicsBlockFractureEmitterRenderer helper
    // methods, resolved reflectively and called via setAccessible.

    private static volatile boolean bbsEmitterChecked = false;
    private static volatile Method bbsSpawnFracture;     // spawnPhysicsModFracture
    private static volatile Method bbsSpawnShards;       // spawnPhysicsModShards
    private static volatile Method bbsSpawnParticles;    // spawnPhysicsModParticles
    private static volatile Byte    cachedNoDynamicMask;
    private static volatile Method  cachedApplyRandomSpawnForces;

    private static void resolveBbsEmitterHelpers() {
        // Set before resolution, so the lookup is attempted once. Failures are not retried and
        // leave the helper handles null.
        if (bbsEmitterChecked) return;
        bbsEmitterChecked = true;
        try {
            Class<?> cls = Class.forName("braridor.bbs_mod.forms.renderers.PhysicsBlockFractureEmitterRenderer");
            // Matched by name only. If a name has overloads, the last one listed wins, while the
            // calls below pass fixed argument lists.
            for (Method m : cls.getDeclaredMethods()) {
                String n = m.getName();
                if ("spawnPhysicsModFracture".equals(n)) {
                    m.setAccessible(true); bbsSpawnFracture = m;
                } else if ("spawnPhysicsModShards".equals(n)) {
                    m.setAccessible(true); bbsSpawnShards = m;
                } else if ("spawnPhysicsModParticles".equals(n)) {
                    m.setAccessible(true); bbsSpawnParticles = m;
                }
            }
            // Kick the emitter renderer's physics init in case nothing else
            // has triggered it yet; otherwise block-mode spawns may end up
            // invisible.
            try {
                Method initMethod = cls.getDeclaredMethod("initPhysicsMod");
                initMethod.setAccessible(true);
                // Invoked with a null receiver, so initPhysicsMod must be static. Any failure is
                // only logged and does not block the helpers.
                initMethod.invoke(null);
                LOG.info("BBS emitter helpers resolved + initPhysicsMod fired");
            } catch (Throwable initEx) {
                LOG.warn("initPhysicsMod kick failed — block-mode debris may be invisible: {}", initEx.toString());
            }
            if (bbsSpawnFracture == null) {
                LOG.info("BBS PhysicsBlockFractureEmitter spawn helpers not available — block-mode override falls back to legacy path");
            }
        } catch (Throwable t) {
            LOG.info("BBS emitter helpers resolution failed: {}", t.toString());
        }
    }

    /**
     * Public entry — dispatches to the emitter's spawn methods.
     * Returns true on dispatch success (the helper call worked), false
     * if helpers aren't available or any invocation throws.
     *
     * @param mode "blocky" / "fractured" / "fractured_voxel" / "particles"
     * @param physicsScale size factor passed to the helper
     * @param lifetimeTicks lifetime of the spawned physics entity
     */
    public static boolean spawnViaBbsEmitter(double worldX, double worldY, double worldZ,
                                              double velX, double velY, double velZ,
                                              BlockState state, String mode,
                                              float physicsScale, int lifetimeTicks) {
        return spawnViaBbsEmitter(worldX, worldY, worldZ, velX, velY, velZ,
            state, mode, physicsScale, lifetimeTicks, false);
    }

    /**
     * Overload with {@code noInterCollision} flag.
     *
     * <p>When {@code true}, bodies this spawn produces are given
     * {@code PhysicsWorld.COLLIDE_ALL_MINUS_DYANMIC_OBJECTS} (or the
     * alternate spelling) as their {@code physicsMask} so debris pieces
     * pass through each other. The mask is set through
     * {@link PhysicsMaskOverride} during the helper call AND applied to
     * every newly-added body by diffing the world's body list.</p>
     */
    public static boolean spawnViaBbsEmitter(double worldX, double worldY, double worldZ,
                                              double velX, double velY, double velZ,
                                              BlockState state, String mode,
                                              float physicsScale, int lifetimeTicks,
                                              boolean noInterCollision) {
        resolveBbsEmitterHelpers();
        // Only the fracture helper is required. The particles and fractured modes return false
        // when their own helper is missing, because spawned stays false.
        if (bbsSpawnFracture == null) return false;
        try {
            Level mcWorld = Minecraft.getInstance().level;
            if (mcWorld == null) return false;
            Vec3 pos = new Vec3(worldX, worldY, worldZ);
            Vec3 vel = new Vec3(velX, velY, velZ);
            // 0 means no mask could be resolved, and the override is skipped.
            byte noDynamicMask = noInterCollision ? resolveNoDynamicMask() : 0;
            // While the helper runs, PhysicsMaskOverride carries the mask
            // for entities constructed during the call. Afterwards the new
            // tail of world.getBodies() gets the same mask as a fallback.
            // Snapshot body count whenever we need to track NEW bodies for
            // either intercollision avoidance or the stuck-shard kick
            // (fractured modes).
            boolean needSnapshot = noInterCollision
                                   || "fractured".equals(mode)
                                   || "fractured_voxel".equals(mode);
            boolean spawned = false;
            int bodiesBefore = -1;
            try {
                if (noInterCollision && noDynamicMask != 0) {
                    PhysicsMaskOverride.set(noDynamicMask);
                }
                // The snapshot is taken after the mask override is set and before the helper runs.
                // A result of -1 disables both the mask walk and the shard kick below.
                bodiesBefore = needSnapshot ? snapshotBodyCount(mcWorld) : -1;
                // A null mode is treated as blocky, and unrecognised strings also fall through to
                // blocky.
                switch (mode == null ? "blocky" : mode) {
                    case "particles":
                        if (bbsSpawnParticles != null) {
                            bbsSpawnParticles.invoke(null, mcWorld, state, pos);
                            spawned = true;
                        }
                        break;
                    case "fractured":
                        if (bbsSpawnShards != null) {
                            bbsSpawnShards.invoke(null, mcWorld, state, pos, vel, false, physicsScale, lifetimeTicks);
                            spawned = true;
                        }
                        break;
                    case "fractured_voxel":
                        if (bbsSpawnShards != null) {
                            // The boolean argument is the only difference between the fractured
                            // and fractured_voxel calls.
                            bbsSpawnShards.invoke(null, mcWorld, state, pos, vel, true, physicsScale, lifetimeTicks);
                            spawned = true;
                        }
                        break;
                    case "blocky":
                    default:
                        bbsSpawnFracture.invoke(null, mcWorld, state, pos, vel, physicsScale, lifetimeTicks);
                        spawned = true;
                        break;
                }
            } finally {
                // Cleared in finally so the override never carries into later unrelated spawns,
                // even when the helper throws. It is cleared whenever noInterCollision is set,
                // even if the mask resolved to 0 and was never set.
                if (noInterCollision) PhysicsMaskOverride.set(null);
            }
            // Fallback mask walk for any body that didn't pick up the override.
            if (spawned && noInterCollision && bodiesBefore >= 0) {
                applyNoCollisionMask(mcWorld, bodiesBefore);
            }
            // "Stuck pile" kick for fractured modes: wake each new body
            // and give it some initial velocity so shards scatter instead
            // of pooling at the spawn point.
            if (spawned && bodiesBefore >= 0 && ("fractured".equals(mode) || "fractured_voxel".equals(mode))) {
                kickStuckShards(mcWorld, bodiesBefore);
            }
            return spawned;
        } catch (Throwable t) {
            Throwable cause = t;
            while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
            LOG.warn("spawnViaBbsEmitter('{}') failed: [{}] {}", mode, cause.getClass().getSimpleName(), cause.getMessage());
            return false;
        }
    }

    private static byte resolveNoDynamicMask() {
        // Only successful lookups are cached. A failure returns 0 and is retried on the next call.
        if (cachedNoDynamicMask != null) return cachedNoDynamicMask;
        try {
            Class<?> pwCls = Class.forName("net.diebuddies.physics.PhysicsWorld");
            try {
                // The DYANMIC spelling is tried first, then DYNAMIC, so either field name
                // resolves.
                Field f = pwCls.getField("COLLIDE_ALL_MINUS_DYANMIC_OBJECTS");
                cachedNoDynamicMask = f.getByte(null);
                return cachedNoDynamicMask;
            } catch (NoSuchFieldException ex) {
                Field f = pwCls.getField("COLLIDE_ALL_MINUS_DYNAMIC_OBJECTS");
                cachedNoDynamicMask = f.getByte(null);
                return cachedNoDynamicMask;
            }
        } catch (Throwable t) {
            LOG.debug("resolveNoDynamicMask failed: {}", t.toString());
            return 0;
        }
    }

    /**
     * Returns -1 when there is no PhysicsWorld, the lookup fails, or the result is not a
     * collection. Callers treat -1 as "skip the tail walk".
     */
    public static int snapshotBodyCount(Level mcWorld) {
        try {
            Object physicsWorld = getPhysicsWorld(mcWorld);
            if (physicsWorld == null) return -1;
            Method getBodies = physicsWorld.getClass().getMethod("getBodies");
            Object bodies = getBodies.invoke(physicsWorld);
            if (bodies instanceof Collection<?> c) return c.size();
            if (bodies instanceof List<?> l) return l.size();
            return -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /** Kick newly-added bodies so they don't form a stuck collider pile.
     *  Calls {@code applyRandomSpawnForces(amplitude)} (or the no-arg
     *  variant if that is what exists) on each new body; the method is
     *  resolved lazily on first call via cachedApplyRandomSpawnForces. */
    private static void kickStuckShards(Level mcWorld, int bodiesBefore) {
        if (bodiesBefore < 0) return;
        try {
            Object physicsWorld = getPhysicsWorld(mcWorld);
            if (physicsWorld == null) return;
            Method getBodies = physicsWorld.getClass().getMethod("getBodies");
            Object bodiesObj = getBodies.invoke(physicsWorld);
            List<?> list;
            // A non-List collection is copied, so indices follow its iteration order.
            if (bodiesObj instanceof List<?> l) list = l;
            else if (bodiesObj instanceof Collection<?> c) list = new ArrayList<>(c);
            else return;
            int n = list.size();
            for (int i = bodiesBefore; i < n; i++) {
                Object rb = list.get(i);
                if (rb == null) continue;
                try {
                    // Resolved from the first new body's class and reused for every later body. A
                    // receiver of another class makes invoke throw, which is swallowed per body.
                    if (cachedApplyRandomSpawnForces == null) {
                        try {
                            cachedApplyRandomSpawnForces = rb.getClass().getMethod("applyRandomSpawnForces", float.class);
                        } catch (NoSuchMethodException nsm) {
                            cachedApplyRandomSpawnForces = rb.getClass().getMethod("applyRandomSpawnForces");
                        }
                    }
                    if (cachedApplyRandomSpawnForces.getParameterCount() == 1) {
                        // Amplitude 1.0f is passed when the float overload was found. Otherwise
                        // the no-arg variant is called.
                        cachedApplyRandomSpawnForces.invoke(rb, 1.0f);
                    } else {
                        cachedApplyRandomSpawnForces.invoke(rb);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            LOG.debug("kickStuckShards failed: {}", t.toString());
        }
    }

    /** Walk every body the world knows about, and force
     *  {@code physicsMask = COLLIDE_ALL_MINUS_DYANMIC_OBJECTS} on
     *  bodies whose index is {@code >= bodiesBefore}. Called right
     *  after a BBS-emitter spawn returns. */
    public static void applyNoCollisionMask(Level mcWorld, int bodiesBefore) {
        if (bodiesBefore < 0) return;
        try {
            Object physicsWorld = getPhysicsWorld(mcWorld);
            if (physicsWorld == null) return;

            // Unlike resolveNoDynamicMask, this reads the mask from the world's runtime class on
            // every call. If neither spelling exists, the whole walk aborts with a debug log.
            Class<?> pwCls = physicsWorld.getClass();
            byte mask;
            try {
                Field f = pwCls.getField("COLLIDE_ALL_MINUS_DYANMIC_OBJECTS");
                mask = f.getByte(null);
            } catch (NoSuchFieldException ex) {
                // Fall back to the alternate spelling.
                Field f = pwCls.getField("COLLIDE_ALL_MINUS_DYNAMIC_OBJECTS");
                mask = f.getByte(null);
            }

            // Walk strictly the tail — anything before bodiesBefore was
            // already in the world and we don't want to retroactively
            // change other objects' collision behaviour.
            Method getBodies = pwCls.getMethod("getBodies");
            Object bodiesObj = getBodies.invoke(physicsWorld);
            List<?> list;
            if (bodiesObj instanceof List<?> l) list = l;
            else if (bodiesObj instanceof Collection<?> c) list = new ArrayList<>(c);
            else return;

            int n = list.size();
            for (int i = bodiesBefore; i < n; i++) {
                Object rb = list.get(i);
                if (rb == null) continue;
                try {
                    // body.getEntity() returns the entity with a public
                    // byte physicsMask field.
                    Method getEntity = rb.getClass().getMethod("getEntity");
                    Object entity = getEntity.invoke(rb);
                    if (entity == null) continue;
                    // getField sees only public fields. Bodies whose entity lacks a public
                    // physicsMask are skipped silently.
                    Field maskField = entity.getClass().getField("physicsMask");
                    maskField.setByte(entity, mask);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            LOG.debug("applyNoCollisionMask failed: {}", t.toString());
        }
    }

    /** Picks one of six debris block states by index (negative indices wrap). */
    private static BlockState pickDebrisState(int idx) {
        // The double modulo keeps negative indices in range. For example, -1 % 6 = -1, and (-1 +
        // 6) % 6 = 5, which gives gravel. An index of 7 gives 1, which is cobblestone.
        switch ((idx % 6 + 6) % 6) {
            case 0:  return Blocks.STONE.defaultBlockState();
            case 1:  return Blocks.COBBLESTONE.defaultBlockState();
            case 2:  return Blocks.DIRT.defaultBlockState();
            case 3:  return Blocks.OAK_LOG.defaultBlockState();
            case 4:  return Blocks.IRON_BLOCK.defaultBlockState();
            default: return Blocks.GRAVEL.defaultBlockState();
        }
    }

    /**
     * Remove a body from PhysicsMod's world (e.g. lifetime expiration).
     */
    public static void despawn(Object body) {
        if (!available || body == null) return;
        // Dropped from tracking before the removal attempt, so the count falls even if removeBody
        // fails.
        synchronized (LIVE_BODIES) {
            LIVE_BODIES.remove(body);
        }
        try {
            Level mcWorld = Minecraft.getInstance().level;
            // Removal targets only the current level's PhysicsWorld. Bodies spawned in an earlier
            // level are untracked but not removed.
            if (mcWorld == null) return;
            Object physicsWorld = getPhysicsWorld(mcWorld);
            if (physicsWorld != null) {
                physicsWorldRemoveBody.invoke(physicsWorld, body);
            }
        } catch (Throwable t) {
            LOG.debug("despawn failed (idempotent): {}", t.toString());
        }
    }

    /**
     * Remove all bodies this plugin has live in PhysicsMod.
     */
    public static void despawnAll() {
        java.util.List<Object> snapshot;
        synchronized (LIVE_BODIES) {
            // Copy and clear under the lock, then despawn outside it, so reflective removeBody
            // calls never run while LIVE_BODIES is held. Each despawn's own remove then finds
            // nothing.
            snapshot = new ArrayList<>(LIVE_BODIES.keySet());
            LIVE_BODIES.clear();
        }
        for (Object body : snapshot) {
            despawn(body);
        }
    }

    /** Number of bodies this plugin currently has live. */
    public static int liveBodyCount() {
        synchronized (LIVE_BODIES) {
            return LIVE_BODIES.size();
        }
    }

    // ---------- realistic smoke via PhysicsMod's SmokeDomain ----------

    /** True if the SmokeDomain bridge is wired and ready to spawn particles. */
    public static boolean isSmokeAvailable() {
        return available && smokeAvailable;
    }

    /**
     * Spawn one smoke puff at the given world position through PhysicsMod's
     * SmokeDomain. No-op when not available — caller should render a vanilla
     * SMOKE particle as fallback.
     *
     * @return true if the spawn dispatched, false if smoke isn't available.
     */
    public static boolean spawnRealisticSmoke(double x, double y, double z, float density) {
        // Once any spawn fails, smokeAvailable stays false for the rest of the session, and
        // isSmokeAvailable reports false.
        if (!available || !smokeAvailable) return false;
        try {
            Level mcWorld = Minecraft.getInstance().level;
            if (mcWorld == null) return false;
            Object physicsWorld = getPhysicsWorld(mcWorld);
            if (physicsWorld == null) return false;
            Object smokeDomain = physicsWorldGetSmokeDomain.invoke(physicsWorld);
            if (smokeDomain == null) return false;
            smokeDomainSpawnParticle.invoke(smokeDomain, x, y, z, density);
            return true;
        } catch (Throwable t) {
            // One-shot warn so we don't spam — disable further attempts.
            smokeAvailable = false;
            LOG.warn("spawnRealisticSmoke failed; disabling smoke bridge: {}", t.toString());
            return false;
        }
    }

    // ---------- internal: PhysicsWorld lookup ----------

    private static Object getPhysicsWorld(Level mcWorld) throws IllegalAccessException {
        // Read on every call, keyed by the Level instance. It returns null when PhysicsMod has no
        // instance for this level.
        Object instancesMap = physicsModInstancesField.get(null);
        // instanceof is also false for null, so a null map yields null rather than throwing.
        if (!(instancesMap instanceof Map)) return null;
        Object physicsMod = ((Map<?, ?>) instancesMap).get(mcWorld);
        if (physicsMod == null) return null;
        return physicsModWorldField.get(physicsMod);
    }

    /**
     * Get the PhysicsMod instance (parent of PhysicsWorld)
     * for cancelling pending block-update events.
     */
    private static Object getPhysicsModInstance(Level mcWorld) throws IllegalAccessException {
        Object instancesMap = physicsModInstancesField.get(null);
        if (!(instancesMap instanceof Map)) return null;
        return ((Map<?, ?>) instancesMap).get(mcWorld);
    }

    // Diagnostic counters for the cancel logic; the log counter also
    // throttles logging to one in 32 calls.
    private static int cancelLogCounter = 0;
    private static int cancelTotalQ1Removed = 0;
    private static int cancelTotalQ2Removed = 0;
    private static int cancelTotalCalls = 0;

    /**
     * Remove pending PhysicsMod block updates for {@code pos}: entries in
     * the instance's {@code updateQueue} whose {@code pos} field matches,
     * and matching positions in its {@code blockUpdates} collection.
     */
    public static void cancelPendingPhysicsModUpdate(Level mcWorld, BlockPos pos) {
        if (!available || mcWorld == null || pos == null) return;
        cancelTotalCalls++;
        try {
            Object physicsMod = getPhysicsModInstance(mcWorld);
            if (physicsMod == null) {
                // Post-increment makes this log on the 1st, 33rd, 65th call of this path. (n &
                // 0x1F) == 0 holds when n is a multiple of 32.
                if ((cancelLogCounter++ & 0x1F) == 0) {
                    LOG.info("[block-destruction] cancelPendingPhysicsModUpdate: PhysicsMod instance is null for world {}", mcWorld);
                }
                return;
            }

            Class<?> pmCls = physicsMod.getClass();
            int q1Removed = 0;
            int q2Removed = 0;

            // ===== Q1: updateQueue cleanup =====
            try {
                Field updateQueueField = pmCls.getField("updateQueue");
                Object updateQueueObj = updateQueueField.get(physicsMod);
                if (updateQueueObj instanceof java.util.List<?> list) {
                    // Holding the list's own monitor excludes other code that synchronizes on this
                    // same list while entries are removed.
                    synchronized (list) {
                        Iterator<?> it = list.iterator();
                        while (it.hasNext()) {
                            Object bu = it.next();
                            if (bu == null) continue;
                            try {
                                // pos is looked up on each entry's runtime class. Entries without
                                // a public pos field are skipped.
                                Field posField = bu.getClass().getField("pos");
                                Object bp = posField.get(bu);
                                // BlockPos.equals compares coordinates, so any position object
                                // with the same x, y and z matches.
                                if (pos.equals(bp)) {
                                    it.remove();
                                    q1Removed++;
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                } else if (updateQueueObj != null && (cancelLogCounter & 0x1F) == 0) {
                    LOG.info("[block-destruction] updateQueue is {} (not List)", updateQueueObj.getClass().getName());
                }
            } catch (Throwable t) {
                if ((cancelLogCounter & 0x1F) == 0) {
                    LOG.info("[block-destruction] updateQueue removal failed: {}", t.toString());
                }
            }

            // ===== Q2: blockUpdates cleanup =====
            try {
                Field blockUpdatesField = pmCls.getField("blockUpdates");
                Object queueObj = blockUpdatesField.get(physicsMod);
                if (queueObj instanceof java.util.Collection<?> col) {
                    Iterator<?> it = col.iterator();
                    while (it.hasNext()) {
                        Object bp = it.next();
                        if (pos.equals(bp)) {
                            // Iterator.remove may be unsupported. The failure is swallowed, and
                            // scanning continues with the next entry.
                            try { it.remove(); q2Removed++; } catch (Throwable ignored) {}
                        }
                    }
                }
            } catch (Throwable t) {
                if ((cancelLogCounter & 0x1F) == 0) {
                    LOG.info("[block-destruction] blockUpdates removal failed: {}", t.toString());
                }
            }

            cancelTotalQ1Removed += q1Removed;
            cancelTotalQ2Removed += q2Removed;
            // Advanced once per completed pass, so the throttle checks in both cleanup blocks see
            // the same value within one call.
            cancelLogCounter++;
        } catch (Throwable t) {
            LOG.debug("cancelPendingPhysicsModUpdate failed at {}: {}", pos, t.toString());
        }
    }

    // ---------- internal: build Mesh + PhysicsEntity reflectively ----------

    private static Object buildMesh(Vector3f[] verticesLocal) throws Exception {
        Object mesh = meshCtor.newInstance();
        // Replace Mesh.positions with a fresh list holding the given vertices.
        List<Vector3f> positions = new ArrayList<>(Arrays.asList(verticesLocal));
        meshPositionsField.set(mesh, positions);

        // Triangulate as a fan from vertex 0 — assume convex planar input.
        try {
            // Appends to the Mesh's own index list. If that list is null, no triangles are written
            // and the mesh keeps only positions.
            IntList existing = (IntList) meshIndicesField.get(mesh);
            if (existing != null) {
                // For n vertices, the fan writes n-2 triangles. With 4 vertices that is (0,1,2)
                // and (0,2,3).
                for (int i = 1; i < verticesLocal.length - 1; i++) {
                    existing.add(0);
                    existing.add(i);
                    existing.add(i + 1);
                }
            }
        } catch (Throwable ignored) {
            // indices may be unavailable; non-fatal
        }
        // Run calculateOffset() if available.
        try {
            // Runs after positions and indices are set. If the method is missing, the offset falls
            // back to zero.
            Method calcOffset = meshCls.getMethod("calculateOffset");
            calcOffset.invoke(mesh);
        } catch (Throwable t) {
            // No-arg calculateOffset() not found — try public offset field
            // with a zero default.
            try {
                Field offsetField = meshCls.getField("offset");
                offsetField.set(mesh, new Vector3f(0f, 0f, 0f));
            } catch (Throwable ignored) {}
        }
        // Pre-initialise optional list fields that may still be null.
        try { ensureListField(mesh, "normals",  new ArrayList<>()); } catch (Throwable ignored) {}
        try { ensureListField(mesh, "uvs",      new ArrayList<>()); } catch (Throwable ignored) {}
        try { ensureListField(mesh, "tangents", new ArrayList<>()); } catch (Throwable ignored) {}
        return mesh;
    }

    private static void ensureListField(Object target, String fieldName, Object emptyList) throws Exception {
        Field f = target.getClass().getField(fieldName);
        if (f.get(target) == null) {
            f.set(target, emptyList);
        }
    }

    private static Object buildPhysicsEntity(Level mcWorld,
                                              double worldX, double worldY, double worldZ,
                                              Quaternionf rotation,
                                              Vector3f velocity) throws Exception {
        // PhysicsEntity(Type.BLOCK, blockSetting) with a stone state.
        BlockState fallbackState = Blocks.STONE.defaultBlockState();
        // The block setting passed to the constructor is always stone, whatever the caller spawns.
        Object entity = physicsEntityCtor.newInstance(physicsEntityTypeBlock, fallbackState);
        // Set position + rotation + velocity via public fields/methods
        // where they exist.
        trySetPositionFields(entity, worldX, worldY, worldZ);
        trySetRotation(entity, rotation);
        trySetVelocityFields(entity, velocity);
        trySetLifetime(entity, 600.0f); // 600 ticks = 30 s
        return entity;
    }

    private static void trySetPositionFields(Object entity, double x, double y, double z) {
        // Numeric x/y/z-style fields, or a 'position' Vector3f field
        for (Field f : entity.getClass().getFields()) {
            // Matching is case-insensitive, so x, posX and POSX all match.
            String n = f.getName().toLowerCase();
            try {
                if ("x".equals(n) || "posx".equals(n)) setNumeric(f, entity, x);
                else if ("y".equals(n) || "posy".equals(n)) setNumeric(f, entity, y);
                else if ("z".equals(n) || "posz".equals(n)) setNumeric(f, entity, z);
                else if ("position".equals(n) && f.getType().getName().endsWith("Vector3f")) {
                    Object vec = f.get(entity);
                    if (vec != null) {
                        // Mutates the existing vector in place. A null position field is left
                        // untouched.
                        Method set = vec.getClass().getMethod("set", float.class, float.class, float.class);
                        set.invoke(vec, (float) x, (float) y, (float) z);
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    private static void trySetRotation(Object entity, Quaternionf rotation) {
        try {
            Method setRot = entity.getClass().getMethod("setRotation",
                org.joml.Quaternionf.class);
            // The caller's Quaternionf is passed by reference. A null rotation is passed through
            // as is.
            setRot.invoke(entity, rotation);
        } catch (Throwable ignored) {}
    }

    private static void trySetVelocityFields(Object entity, Vector3f velocity) {
        if (velocity == null) return;
        for (Field f : entity.getClass().getFields()) {
            String n = f.getName().toLowerCase();
            try {
                if ("velocity".equals(n) && f.getType().getName().endsWith("Vector3f")) {
                    Object vec = f.get(entity);
                    if (vec != null) {
                        Method set = vec.getClass().getMethod("set", float.class, float.class, float.class);
                        set.invoke(vec, velocity.x, velocity.y, velocity.z);
                    }
                } else if ("vx".equals(n) || "vy".equals(n) || "vz".equals(n)) {
                    // Each of vx, vy and vz takes the matching component of the velocity.
                    float v = "vx".equals(n) ? velocity.x : "vy".equals(n) ? velocity.y : velocity.z;
                    setNumeric(f, entity, v);
                }
            } catch (Throwable ignored) {}
        }
    }

    private static void trySetLifetime(Object entity, float ticks) {
        try {
            Field f = entity.getClass().getField("lifetime");
            f.setFloat(entity, ticks);
        } catch (Throwable ignored) {}
    }

    /**
     * Fields of any other numeric type are left unchanged without an error.
     */
    private static void setNumeric(Field f, Object target, double value) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == double.class) f.setDouble(target, value);
        else if (t == float.class) f.setFloat(target, (float) value);
        else if (t == int.class) f.setInt(target, (int) value);
    }
}
