package com.norraria.bbstools.ragdoll;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.IModel;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.entities.MCEntity;

import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Holds the active {@link ActorRagdoll} per actor UUID, simulates them with a
 * lightweight Verlet integrator and applies the result to actor models.
 */
public final class ActorRagdollRuntime {

    /**
     * A concurrent map lets tick iterate and remove entries while register or stop run elsewhere.
     */
    private static final Map<UUID, ActorRagdoll> ACTIVE = new ConcurrentHashMap<>();

    private ActorRagdollRuntime() {}

    // ── Registry API ───────────────────────────────────────────────────────

    /** True iff {@code actorUuid} has an active ragdoll that should override keyframes. */
    public static boolean has(UUID actorUuid) {
        if (actorUuid == null) return false;
        ActorRagdoll r = ACTIVE.get(actorUuid);
        // An expired ragdoll stays in the map until the next tick, but it is already reported as
        // absent here.
        return r != null && r.active;
    }

    /**
     * Unlike has, this also returns ragdolls that are marked inactive.
     */
    public static ActorRagdoll get(UUID actorUuid) {
        if (actorUuid == null) return null;
        return ACTIVE.get(actorUuid);
    }

    /** Register a ragdoll for an actor (overrides any previous one). */
    public static void register(UUID actorUuid, ActorRagdoll ragdoll) {
        if (actorUuid == null || ragdoll == null) return;
        ACTIVE.put(actorUuid, ragdoll);
    }

    /** Stop simulating for an actor immediately. */
    public static void stop(UUID actorUuid) {
        if (actorUuid == null) return;
        ACTIVE.remove(actorUuid);
    }

    /** Stop every active ragdoll. */
    public static void clear() {
        ACTIVE.clear();
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    // ── Initialization helpers ──────────────────────────────────────────────

    /**
     * Spawn a ragdoll using a built-in six-bone humanoid template at
     * the supplied world position. Bones are positioned relative to the
     * actor's local origin, rotated by {@code yaw} and then translated to
     * {@code (worldX, worldY, worldZ)}.
     *
     * @param actorUuid    Target actor.
     * @param worldX Origin X.
     * @param worldY Origin Y — also the ground plane.
     * @param worldZ Origin Z.
     * @param yaw          Facing direction in degrees.
     * @param initialVelocity Optional initial velocity to give the skeleton
     *                        motion on spawn. {@code null} for static.
     */
    public static void startTemplate(UUID actorUuid, float worldX, float worldY, float worldZ,
                                      float yaw, Vector3f initialVelocity) {
        if (actorUuid == null) return;

        ActorRagdoll ragdoll = new ActorRagdoll();
        // The spawn height doubles as the floor, so bones can never drop below where the actor
        // stood.
        ragdoll.groundY = worldY;
        double yawRad = Math.toRadians(yaw);
        float cosY = (float) Math.cos(yawRad);
        float sinY = (float) Math.sin(yawRad);

        float[][] template = new float[0][];

        // Local-space humanoid rest positions (y up); bone world position = origin + R(yaw) * local.
        addBone(ragdoll, "body", null, 0.0f, 1.0f, 0.0f, worldX, worldY, worldZ, cosY, sinY);
        // Rest lengths follow from the offsets: head 0.7; arms sqrt(0.3² + 0.4²) = 0.5; legs
        // sqrt(0.15² + 0.5²) ≈ 0.522.
        addBone(ragdoll, "head",       "body",    0.0f, 1.7f,  0.0f, worldX, worldY, worldZ, cosY, sinY);
        addBone(ragdoll, "left_arm",   "body",   -0.30f, 1.4f, 0.0f, worldX, worldY, worldZ, cosY, sinY);
        addBone(ragdoll, "right_arm",  "body",    0.30f, 1.4f, 0.0f, worldX, worldY, worldZ, cosY, sinY);
        addBone(ragdoll, "left_leg",   "body",   -0.15f, 0.5f,  0.0f, worldX, worldY, worldZ, cosY, sinY);
        addBone(ragdoll, "right_leg",  "body",    0.15f, 0.5f,  0.0f, worldX, worldY, worldZ, cosY, sinY);

        // Apply initial velocity if provided (shifts every bone's prevPosition)
        if (initialVelocity != null) {
            for (ActorRagdoll.BoneNode b : ragdoll.bones.values()) {
                // Moving prevPosition back by v makes the first tick move each bone by v *
                // damping, in blocks per tick.
                b.prevPosition.x -= initialVelocity.x;
                b.prevPosition.y -= initialVelocity.y;
                b.prevPosition.z -= initialVelocity.z;
            }
        }

        // Hit-feel kick — nudge prevPosition backward by a small random vector
        // so the constraint pass jitters the pose and falls vary.
        Random rng = new Random();
        for (ActorRagdoll.BoneNode b : ragdoll.bones.values()) {
            // The horizontal kick lies in ±0.01 and the vertical in [0, 0.015). Subtracting from
            // prevPosition turns a positive kickY into an upward start.
            float kickX = (rng.nextFloat() - 0.5f) * 0.02f;
            float kickY = rng.nextFloat() * 0.015f;
            float kickZ = (rng.nextFloat() - 0.5f) * 0.02f;
            b.prevPosition.x -= kickX;
            b.prevPosition.y -= kickY;
            b.prevPosition.z -= kickZ;
        }

        // Extra head kick in a random horizontal direction
        ActorRagdoll.BoneNode head = ragdoll.get("head");
        if (head != null) {
            // A horizontal head velocity of 0.025 in a random direction makes the body tip a
            // different way each spawn.
            float kickAngle = (float) (Math.random() * Math.PI * 2);
            float kickMag   = 0.025f;
            head.prevPosition.x -= (float) Math.cos(kickAngle) * kickMag;
            head.prevPosition.z -= (float) Math.sin(kickAngle) * kickMag;
        }

        register(actorUuid, ragdoll);
    }

    private static void addBone(ActorRagdoll ragdoll, String name, String parent,
                                 float lx, float ly, float lz,
                                 float originX, float originY, float originZ,
                                 float cosY, float sinY) {
        // Rotate local position about Y-axis (yaw) then translate to world origin.
        float wx = originX + (lx * cosY + lz * sinY);
        float wy = originY + ly;
        float wz = originZ + (-lx * sinY + lz * cosY);
        Vector3f pos = new Vector3f(wx, wy, wz);
        // A rest length of 0 makes the constraint pass pull the child onto its parent's midpoint.
        float restLen = 0f;
        if (parent != null) {
            ActorRagdoll.BoneNode parentNode = ragdoll.get(parent);
            if (parentNode != null) {
                restLen = parentNode.position.distance(pos);
            }
        }
        ragdoll.add(name, parent, pos, restLen);
    }

    // ── Per-tick step ─────────────────────────────────────────────────────

    /** Scratch vector for the constraint solver. */
    private static final Vector3f tmpDelta = new Vector3f();

    /**
     * Advance every active ragdoll by one fixed tick and drop inactive ones.
     * Uses Verlet integration:
     *
     * <pre>
     *   pos[t+1] = pos[t] + (pos[t] - pos[t-1]) * damping + gravity
     * </pre>
     *
     * Then a fixed number of distance-constraint passes pull each bone back
     * to its rest length from its parent (keeps limbs anchored).
     *
     * <p>Final Y is clamped to {@link ActorRagdoll#groundY} so the actor
     * never falls through the floor.</p>
     */
    public static void tick() {
        if (ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<UUID, ActorRagdoll>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ActorRagdoll> entry = it.next();
            ActorRagdoll ragdoll = entry.getValue();
            // Removing through the iterator is allowed on a ConcurrentHashMap and does not disturb
            // the ongoing loop.
            if (!ragdoll.active) { it.remove(); continue; }
            stepPhysics(ragdoll);
            // Debug: log the body displacement once, after the first tick.
            if (!ragdoll.loggedTick) {
                ragdoll.loggedTick = true;
                ActorRagdoll.BoneNode bn = ragdoll.get("body");
                if (bn != null) {
                    LoggerFactory.getLogger("bbs/ragdoll")
                        .info("[ragdoll] tick #1 uuid={} body Δ=({}, {}, {}) groundY={} bones={}",
                            entry.getKey(),
                            String.format("%.4f", bn.position.x - bn.initialPosition.x),
                            String.format("%.4f", bn.position.y - bn.initialPosition.y),
                            String.format("%.4f", bn.position.z - bn.initialPosition.z),
                            ragdoll.groundY, ragdoll.bones.keySet());
                }
            }
            // With the default 600, the ragdoll runs 600 ticks and then goes inactive. A value of
            // 0 or less never expires.
            if (ragdoll.ticksRemaining > 0) {
                ragdoll.ticksRemaining--;
                if (ragdoll.ticksRemaining == 0) {
                    // Expired — mark inactive; removed on the next tick
                    ragdoll.active = false;
                }
            }
        }
    }

    private static void stepPhysics(ActorRagdoll ragdoll) {
        // Apply gravity + damping to every bone.
        for (ActorRagdoll.BoneNode bone : ragdoll.bones.values()) {
            // With damping 0.94 and gravity −0.04, the fall speed settles at v = 0.94v − 0.04,
            // that is about −0.667 blocks per tick.
            float vx = (bone.position.x - bone.prevPosition.x) * ragdoll.damping;
            float vy = (bone.position.y - bone.prevPosition.y) * ragdoll.damping;
            float vz = (bone.position.z - bone.prevPosition.z) * ragdoll.damping;

            // prevPosition must be saved before position moves, or the next tick would see zero
            // velocity.
            bone.prevPosition.set(bone.position);
            bone.position.x += vx + ragdoll.gravity.x;
            bone.position.y += vy + ragdoll.gravity.y;
            bone.position.z += vz + ragdoll.gravity.z;
        }

        // Distance-preservation constraints — split paired bones until they
        // match their rest length. Jitter amortised over multiple iterations.
        for (int iter = 0; iter < ragdoll.constraintIterations; iter++) {
            for (ActorRagdoll.BoneNode bone : ragdoll.bones.values()) {
                if (bone.parent == null) continue;
                ActorRagdoll.BoneNode parent = ragdoll.get(bone.parent);
                if (parent == null) continue;

                tmpDelta.set(bone.position).sub(parent.position);
                float len = tmpDelta.length();
                // This check avoids dividing by zero when child and parent coincide.
                if (len < 1e-5f) continue; // collapsed bone, skip

                // Worked case: length 1.0 and rest 0.7 give diff 0.3. Each end moves 0.15 toward
                // the other, leaving 0.7.
                float diff = (len - bone.restLength) / len;
                tmpDelta.mul(diff * 0.5f);
                bone.position.sub(tmpDelta);
                parent.position.add(tmpDelta);
            }
        }

        // Ground clamp — keeps bones from falling below the ground plane.
        for (ActorRagdoll.BoneNode bone : ragdoll.bones.values()) {
            // The clamp runs after the constraints, so it decides the final height of this tick.
            if (bone.position.y < ragdoll.groundY) {
                bone.position.y = ragdoll.groundY;
                // Leave a small downward velocity so the bone stays pressed to the ground
                bone.prevPosition.y = bone.position.y + 0.02f;
            }
        }
    }

    // ── Render-time model deformation ──────────────────────────────────────

    /**
     * Applies ragdoll bone offsets to the model's BOBJ bones and pose groups
     * for an actor with an active ragdoll.
     *
     * <p>For each BOBJ bone or {@code ModelGroup} whose name matches a
     * ragdoll bone (exactly, case-insensitively or via common synonyms), the
     * bone's displacement vs its {@code initialPosition} is converted from
     * block units to pixels (1 block = 16 px). BOBJ bones get the delta as
     * their translate; pose groups get it relative to the body bone, added
     * to {@code group.initial.translate}, plus a rotation derived from the
     * parent→child segment direction.</p>
     */
    public static void applyToModel(IEntity entity, IModel model) {
        if (entity == null || model == null) return;
        // Only MCEntity wrappers yield a UUID. Any other IEntity is left unchanged.
        UUID uuid = null;
        if (entity instanceof MCEntity mc) {
            Entity raw = mc.getMcEntity();
            if (raw != null) uuid = raw.getUUID();
        }
        if (uuid == null) return;

        ActorRagdoll ragdoll = ACTIVE.get(uuid);
        if (ragdoll == null || !ragdoll.active) return;

        // Debug: log the model's BOBJ bone names + groups + ragdoll
        // bone roster the first time we encounter this actor.
        if (!ragdoll.loggedApply) {
            ragdoll.loggedApply = true;
            List<String> bobjBoneNames = new ArrayList<>();
            for (BOBJBone b : model.getAllBOBJBones()) {
                if (b != null && b.name != null) bobjBoneNames.add(b.name);
            }
            List<String> groupNames = new ArrayList<>();
            for (ModelGroup g : model.getAllGroups()) {
                if (g != null && g.id != null) groupNames.add(g.id);
            }
            LoggerFactory.getLogger("bbs/ragdoll")
                .info("[ragdoll] applyToModel ENTRY uuid={} bobj-bones={} groups={} ragdoll-bones={}",
                    uuid, bobjBoneNames, groupNames, ragdoll.bones.keySet());
        }

        float ax = (float) entity.getX();
        float ay = (float) entity.getY();
        float az = (float) entity.getZ();

        int matched = 0;

        // ── 1) BOBJ bones — whole-bone translate delta ────────────────────
        for (BOBJBone bone : model.getAllBOBJBones()) {
            if (bone == null || bone.name == null) continue;
            ActorRagdoll.BoneNode node = ragdoll.get(bone.name);
            if (node == null) node = findBoneCaseInsensitive(ragdoll, bone.name);
            if (node == null) continue;

            // Worked case: a drop of 0.25 blocks becomes dy = −4 px.
            float dx = (node.position.x - node.initialPosition.x) * 16f;
            float dy = (node.position.y - node.initialPosition.y) * 16f;
            float dz = (node.position.z - node.initialPosition.z) * 16f;
            // Set the bone's translate to the ragdoll delta in pixels.
            bone.transform.translate.set(dx, dy, dz);
            matched++;
        }

        // ── 2) Pose groups — translate delta + rotation per segment ──────
        //
        //   For each matching group:
        //     translate => delta from at-rest relative to the body bone:
        //       (node.position - node.initialPosition - bodyDelta) * 16 px
        //
        //     rotation  => derived from parent→child segment direction:
        //       forward (rest)  = child.initial - parent.initial
        //       forward (cur)   = child.position - parent.position
        //       qDelta          = quatFromTo(forward_rest, forward_cur)
        //       euler           = qDelta.getEulerAnglesXYZ(...)
        //       group.current.rotate.set(group.initial.rotate + clamp(deg(euler) * 0.5))

        // Body displacement, used as the origin for relative deltas
        ActorRagdoll.BoneNode body = ragdoll.get("body");
        // Without a body bone the offset is 0, and group translates become absolute displacements.
        float bodyDx = body == null ? 0 : (body.position.x - body.initialPosition.x);
        float bodyDy = body == null ? 0 : (body.position.y - body.initialPosition.y);
        float bodyDz = body == null ? 0 : (body.position.z - body.initialPosition.z);

        // Head is the child used to orient the root body segment.
        ActorRagdoll.BoneNode headNode = ragdoll.get("head");

        Vector3f restDir = new Vector3f();
        Vector3f curDir = new Vector3f();
        Quaternionf q = new Quaternionf();
        Vector3f euler = new Vector3f();

        for (ModelGroup group : model.getAllGroups()) {
            if (group == null || group.id == null) continue;
            ActorRagdoll.BoneNode node = ragdoll.get(group.id);
            if (node == null) node = findBoneCaseInsensitive(ragdoll, group.id);
            if (node == null) continue;

            // ── Translate delta (body-relative) ──────────────────────────
            float dx = (node.position.x - node.initialPosition.x - bodyDx) * 16f;
            float dy = (node.position.y - node.initialPosition.y - bodyDy) * 16f;
            float dz = (node.position.z - node.initialPosition.z - bodyDz) * 16f;

            // current.translate = initial + body-anchored delta
            group.current.translate.set(group.initial.translate.x + dx,
                                        group.initial.translate.y + dy,
                                        group.initial.translate.z + dz);

            // ── Rotation: derived from segment-direction delta ────────────
            // Child bones use their parent link; the root body uses body → head.
            ActorRagdoll.BoneNode pivotParent = null;
            ActorRagdoll.BoneNode pivotChild = null;

            // Root bones other than body get a translate but no rotation.
            if (node.parent != null) {
                ActorRagdoll.BoneNode p = ragdoll.get(node.parent);
                if (p != null) { pivotParent = p; pivotChild = node; }
            } else if (node == body && headNode != null) {
                // body's segment runs along body → head
                pivotParent = body;
                pivotChild  = headNode;
            }

            if (pivotParent != null && pivotChild != null) {
                // Reference direction (at rest)
                restDir.set(pivotChild.initialPosition.x - pivotParent.initialPosition.x,
                            pivotChild.initialPosition.y - pivotParent.initialPosition.y,
                            pivotChild.initialPosition.z - pivotParent.initialPosition.z);
                // Live direction (post-physics)
                curDir.set(pivotChild.position.x - pivotParent.position.x,
                           pivotChild.position.y - pivotParent.position.y,
                           pivotChild.position.z - pivotParent.position.z);

                // Near-zero directions are skipped to avoid normalizing a zero vector.
                // current.rotate then keeps whatever it held before.
                if (restDir.lengthSquared() > 1e-6f
                        && curDir.lengthSquared() > 1e-6f) {
                    restDir.normalize();
                    curDir.normalize();

                    // Quaternion that rotates rest direction onto current direction
                    q.identity().rotationTo(restDir, curDir);
                    q.getEulerAnglesXYZ(euler);

                    // Honour only half the computed angle and clamp to ±45°.
                    float mixQ    = 0.5f;
                    float maxDeg  = 45f;
                    // Worked case: a 60° bend becomes 30°, while 120° becomes 60° and is clamped
                    // to 45°.
                    float rotX    = (float) Math.toDegrees(euler.x) * mixQ;
                    float rotY    = (float) Math.toDegrees(euler.y) * mixQ;
                    float rotZ    = (float) Math.toDegrees(euler.z) * mixQ;
                    rotX = rotX > maxDeg ? maxDeg : (rotX < -maxDeg ? -maxDeg : rotX);
                    rotY = rotY > maxDeg ? maxDeg : (rotY < -maxDeg ? -maxDeg : rotY);
                    rotZ = rotZ > maxDeg ? maxDeg : (rotZ < -maxDeg ? -maxDeg : rotZ);

                    group.current.rotate.set(group.initial.rotate.x + rotX,
                                             group.initial.rotate.y + rotY,
                                             group.initial.rotate.z + rotZ);
                }
            }
            // Every matched group is counted, whether or not it was rotated.
            matched++;
        }

        // This logs only the first time a match is found for the ragdoll.
        if (matched > 0 && !ragdoll.loggedMatch) {
            ragdoll.loggedMatch = true;
            LoggerFactory.getLogger("bbs/ragdoll")
                .info("[/ragdoll] applying physics override to {} bones on actor {}", matched, uuid);
        }
    }

    private static ActorRagdoll.BoneNode findBoneCaseInsensitive(ActorRagdoll ragdoll, String boneName) {
        // An exact case-insensitive key match wins before any synonym is tried.
        String lower = boneName.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, ActorRagdoll.BoneNode> e : ragdoll.bones.entrySet()) {
            if (e.getKey().equalsIgnoreCase(boneName)) return e.getValue();
        }
        // Heuristic: map common synonyms onto ragdoll bone names
        switch (lower) {
            // This is reached only when no key matches ignoring case. It lets a ragdoll with other
            // bone naming answer a model's canonical names.
            case "body":  return any(ragdoll, "Body", "body", "torso", "Torso", "chest", "Chest");
            case "head":  return any(ragdoll, "Head", "head");
            case "left_arm": case "leftarm":   return any(ragdoll, "Left_arm", "left_arm", "LeftArm", "leftArm", "arm_l", "L_arm");
            case "right_arm": case "rightarm": return any(ragdoll, "Right_arm", "right_arm", "RightArm", "rightArm", "arm_r", "R_arm");
            case "left_leg": case "leftleg":   return any(ragdoll, "Left_leg", "left_leg", "LeftLeg", "leftLeg", "leg_l", "L_leg");
            case "right_leg": case "rightleg": return any(ragdoll, "Right_leg", "right_leg", "RightLeg", "rightLeg", "leg_r", "R_leg");
        }
        return null;
    }

    /**
     * The first listed name that exists wins, so argument order sets priority.
     */
    private static ActorRagdoll.BoneNode any(ActorRagdoll ragdoll, String... names) {
        for (String n : names) {
            ActorRagdoll.BoneNode b = ragdoll.bones.get(n);
            if (b != null) return b;
        }
        return null;
    }
}
