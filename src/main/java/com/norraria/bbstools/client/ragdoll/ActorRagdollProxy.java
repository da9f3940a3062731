package com.norraria.bbstools.client.ragdoll;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.forms.entities.IEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invisible Minecraft-entity proxy for BBS actor ragdolls.
 *
 * <h2>Strategy</h2>
 *
 * <p>An invisible, silent {@link Villager} is spawned at the actor's position and
 * killed on the integrated server, so a ragdoll physics mod can build a ragdoll for it.
 * When that ragdoll is created, it is bound to the BBS actor, and its body transforms
 * can then be written into the actor's armature matrices.
 */
public final class ActorRagdollProxy {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/ragdoll/proxy");

    /** Live ragdoll proxies — keyed by proxy entity identity. */
    private static final Map<Object, IEntity> PROXY_TO_ACTOR = new IdentityHashMap<>();

    /** Fast lookup: actor → its currently-bound ragdoll (the PhysicsMod {@code ragdoll} object). */
    private static final Map<IEntity, Object> ACTOR_TO_RAGDOLL = new HashMap<>();

    private ActorRagdollProxy() {}

    /**
     * Spawns an invisible villager proxy at the actor's world position, registers it in
     * the proxy map and schedules its server-side kill.
     *
     * @return true if the spawn was dispatched. Returns false if no client world or
     *         player is available, or the spawn failed.
     */
    public static boolean spawnFor(IEntity bbsActor) {
        if (bbsActor == null) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) return false;
        try {
            Level world = mc.level;
            Villager proxy = new Villager(EntityTypes.VILLAGER, world);
            Vec3 pos = new Vec3(bbsActor.getX(), bbsActor.getY(), bbsActor.getZ());
            proxy.setPos(pos.x, pos.y, pos.z);
            proxy.setInvisible(true);
            proxy.setSilent(true);
            // The key is this exact Villager instance, since the map compares by identity.
            // Registered before addFreshEntity so the binding already exists whenever the ragdoll
            // hook reports this entity.
            synchronized (PROXY_TO_ACTOR) { PROXY_TO_ACTOR.put(proxy, bbsActor); }
            world.addFreshEntity(proxy);
            // Defer the server-side kill() to the client's main-thread task queue, which hands
            // it on to the server thread. If kill() throws inside these tasks, the throwable is
            // swallowed at DEBUG so the outer flow keeps running.
            mc.execute(() -> {
                try {
                    MinecraftServer server = mc.getSingleplayerServer();
                    ServerLevel serverLevel = null;
                    if (server != null) {
                        serverLevel = server.getLevel(world.dimension());
                    }
                    // Without an integrated server the kill never happens, and the proxy stays in
                    // PROXY_TO_ACTOR until clearActor or clearAll removes it.
                    if (serverLevel == null) {
                        LOG.debug("proxy kill skipped: no integrated server (client-only world)");
                        return;
                    }
                    ServerLevel target = serverLevel;
                    server.execute(() -> {
                        try {
                            proxy.kill(target);
                        } catch (Throwable t2) {
                            LOG.debug("proxy kill failed: {}", t2.toString());
                        }
                    });
                } catch (Throwable t1) {
                    LOG.debug("proxy kill failed: {}", t1.toString());
                }
            });
            LOG.info("[ragdoll-proxy] spawned + scheduled kill of villager at ({}, {}, {}) for actor {}",
                pos.x, pos.y, pos.z, bbsActor.getClass().getSimpleName());
            return true;
        } catch (Throwable t) {
            LOG.warn("Proxy villager spawn failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Called from the {@code RagdollHook.map} interceptor when PhysicsMod has just
     * created a ragdoll for one of its entities. If that entity was one of our spawned
     * villager proxies we bind the ragdoll instance to its BBS actor so
     * {@link #applyOverrides} can find it later, and clear the bodies' models.
     *
     * @param ragdoll    the PhysicsMod {@code ragdoll} object (from the map call)
     * @param entity     the Minecraft entity the ragdoll was set up on (expected to be our proxy)
     */
    public static void onRagdollCreated(Object ragdoll, Object entity) {
        IEntity bbsActor;
        synchronized (PROXY_TO_ACTOR) { bbsActor = PROXY_TO_ACTOR.get(entity); }
        if (bbsActor == null) {
            // Not our proxy — could be a legitimate ragdoll elsewhere in the level.
            return;
        }
        // A second ragdoll for the same actor replaces the earlier binding. The proxy entry is
        // kept, so liveProxyCount also counts proxies that already have a ragdoll.
        synchronized (ACTOR_TO_RAGDOLL) { ACTOR_TO_RAGDOLL.put(bbsActor, ragdoll); }
        // Clear each body's models list so the villager body doesn't render.
        try {
            // The list is the ragdoll's own, so clearing models changes PhysicsMod's state
            // directly.
            List<?> bodies = getRagdollBodies(ragdoll);
            for (Object body : bodies) {
                if (body == null) continue;
                try {
                    // getField finds only public fields, inherited ones included.
                    Field modelsField = body.getClass().getField("models");
                    Object models = modelsField.get(body);
                    if (models instanceof List<?> list) {
                        list.clear();
                    }
                } catch (Throwable ignored) { /* field not visible or immutable list */ }
            }
            LOG.info("[ragdoll-proxy] cleared models on {} bodies — villager render hidden",
                bodies.size());
        } catch (Throwable t) {
            LOG.debug("[ragdoll-proxy] failed to clear ragdoll body models: {}", t.toString());
        }
        LOG.info("[ragdoll-proxy] captured ragdoll for actor {} (entity: {})",
            bbsActor.getClass().getSimpleName(),
            entity == null ? "null" : entity.getClass().getSimpleName());
    }

    /**
     * Reverse lookup — the ragdoll currently bound to an actor, or null.
     */
    public static Object getRagdoll(IEntity bbsActor) {
        synchronized (ACTOR_TO_RAGDOLL) { return ACTOR_TO_RAGDOLL.get(bbsActor); }
    }

    /**
     * Reads the public {@code bodies} list of a PhysicsMod ragdoll instance via reflection.
     *
     * @return live list — empty list if the ragdoll is null, has no such list, or we
     *         couldn't introspect the field.
     */
    public static List<?> getRagdollBodies(Object ragdoll) {
        if (ragdoll == null) return Collections.emptyList();
        try {
            Field bodiesField = ragdoll.getClass().getField("bodies");
            Object bodies = bodiesField.get(ragdoll);
            if (bodies instanceof List<?> list) return list;
        } catch (Throwable t) {
            LOG.debug("getRagdollBodies failed: {}", t.toString());
        }
        return Collections.emptyList();
    }

    /**
     * Discards the ragdoll and proxy associations for an actor.
     */
    public static void clearActor(IEntity bbsActor) {
        if (bbsActor == null) return;
        synchronized (ACTOR_TO_RAGDOLL) { ACTOR_TO_RAGDOLL.remove(bbsActor); }
        synchronized (PROXY_TO_ACTOR) {
            // Actors are compared by reference here, while the ACTOR_TO_RAGDOLL removal above uses
            // equals.
            PROXY_TO_ACTOR.entrySet().removeIf(e -> e.getValue() == bbsActor);
        }
    }

    /** Drops all state. */
    public static void clearAll() {
        // Each lock is taken on its own and never nested, so no lock order can deadlock; another
        // thread may see one map cleared and the other not yet cleared.
        synchronized (ACTOR_TO_RAGDOLL) { ACTOR_TO_RAGDOLL.clear(); }
        synchronized (PROXY_TO_ACTOR) { PROXY_TO_ACTOR.clear(); }
    }

    /** Currently-tracked proxy count. */
    public static int liveProxyCount() {
        synchronized (PROXY_TO_ACTOR) { return PROXY_TO_ACTOR.size(); }
    }

    /** Currently-tracked actor→ragdoll bindings. */
    public static int capturedRagdollCount() {
        synchronized (ACTOR_TO_RAGDOLL) { return ACTOR_TO_RAGDOLL.size(); }
    }

    // ==================================================================
    // Ragdoll body pose → BBS matrices[] extractor
    // ==================================================================

    /**
     * Body names assumed for the ragdoll's {@code bodies} list, by index.
     * Only its length is used, to limit how many bodies are mapped.
     */
    private static final String[] DEFAULT_BONE_MAP = {
        "head", "body", "arm_right", "arm_left", "leg_right", "leg_left"
    };

    /**
     * Armature bone name aliases per body index, matched case-insensitively.
     */
    private static final String[][] BONE_ALIASES = {
        { "head" },
        { "body", "torso", "chest" },
        { "arm_right", "right_arm", "rightarm", "armR" },
        { "arm_left",  "left_arm",  "leftarm",  "armL" },
        { "leg_right", "right_leg", "rightleg", "legR" },
        { "leg_left",  "left_leg",  "leftleg",  "legL" },
    };

    /**
     * For a given BBS actor with a bound ragdoll, overwrites the {@code matrices[]}
     * slot of each matching armature bone with the ragdoll body's transform.
     *
     * <p>Works for models whose bone names match one of {@link #BONE_ALIASES} and
     * silently skips bones without a match. Without a bound ragdoll this is a no-op.
     *
     * @param actor    BBS actor under inspection
     * @param armature live armature whose {@code matrices[]} should be updated.
     */
    public static void applyOverrides(IEntity actor, BOBJArmature armature) {
        if (actor == null || armature == null || armature.matrices == null) return;
        Object ragdoll = getRagdoll(actor);
        if (ragdoll == null) return;
        List<?> bodies = getRagdollBodies(ragdoll);
        if (bodies.isEmpty()) return;

        double actorX = actor.getX(), actorY = actor.getY(), actorZ = actor.getZ();
        // Body i maps to alias group i, so BONE_ALIASES must be at least as long as
        // DEFAULT_BONE_MAP, or BONE_ALIASES[i] throws.
        int n = Math.min(bodies.size(), DEFAULT_BONE_MAP.length);
        for (int i = 0; i < n; i++) {
            Object body = bodies.get(i);
            if (body == null) continue;
            int boneIdx = findBoneIndex(armature, BONE_ALIASES[i]);
            // bone.index comes from the bone, not from matrices, so it is bounds-checked before
            // use.
            if (boneIdx < 0 || boneIdx >= armature.matrices.length) continue;
            Matrix4f override = readBodyTransform(body, actorX, actorY, actorZ);
            if (override != null) {
                // The slot gets a new matrix object; the previous one is not modified.
                armature.matrices[boneIdx] = override;
            }
        }
    }

    /**
     * Index of the first bone whose name case-insensitively matches any alias, or -1
     * if nothing hits.
     */
    private static int findBoneIndex(BOBJArmature armature, String[] aliases) {
        if (armature.orderedBones == null) return -1;
        for (BOBJBone bone : armature.orderedBones) {
            if (bone == null || bone.name == null) continue;
            for (String a : aliases) {
                // Bones are searched in orderedBones order, so the first matching bone wins,
                // whatever the order of the aliases.
                if (bone.name.equalsIgnoreCase(a)) return bone.index;
            }
        }
        return -1;
    }

    /**
     * Reads a body's transformation matrix via reflection (PhysicsMod
     * class isn't on the compile classpath) and returns a localized
     * {@link Matrix4f} — i.e. one where the actor's world position is
     * subtracted from the m30/m31/m32 elements.
     */
    private static Matrix4f readBodyTransform(Object body, double actorX, double actorY, double actorZ) {
        try {
            Method getTrans = body.getClass().getMethod("getTransformation");
            Object m = getTrans.invoke(body);
            // A null result or a non-Matrix4d result leaves the bone's existing matrix in place.
            if (!(m instanceof Matrix4d md)) return null;
            // Lift into Matrix4f and strip the actor's world origin.
            Matrix4f mf = new Matrix4f();
            // JOML's 16-argument set is column-major, so m30..m32 hold the translation. Body at
            // world (105.5, 64, -20) and actor at (100, 64, -20) give (5.5, 0, 0). Subtracting in
            // double before the float cast keeps a .25 offset at x = 30000000.25, which a float on
            // its own would round away.
            mf.set(
                (float) md.m00(), (float) md.m01(), (float) md.m02(), (float) md.m03(),
                (float) md.m10(), (float) md.m11(), (float) md.m12(), (float) md.m13(),
                (float) md.m20(), (float) md.m21(), (float) md.m22(), (float) md.m23(),
                (float) (md.m30() - actorX), (float) (md.m31() - actorY), (float) (md.m32() - actorZ),
                (float) md.m33()
            );
            return mf;
        } catch (Throwable t) {
            // Any reflection failure also leaves the bone's existing matrix in place.
            return null;
        }
    }
}
