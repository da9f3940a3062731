package com.norraria.bbstools.client.fracture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.forms.entities.IEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-body physics world for bone fracture.
 *
 * <p>Each {@link IEntity} (actor) may have many active {@link BonePhysicsBody}s.
 * Each body is independently integrated under gravity + collision; the
 * simulator also runs a joint-constraint pass and a simple inter-body
 * separation pass per actor so two fragments don't end up in the same world
 * location.</p>
 *
 * <p>{@link #applyOverrides(IEntity, BOBJArmature)} returns immediately for
 * any actor without bodies. Bodies are registered through
 * {@link #add(BonePhysicsBody)} and advanced by {@link #onClientTick()}.</p>
 */
public final class BonePhysicsSimulator {
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/sim");

    /**
     * Map of entity → bodies. WeakHashMap so actors are GC'd.
     */
    private static final Map<IEntity, List<BonePhysicsBody>> BY_ACTOR = new WeakHashMap<>();

    /** Restitution for wall hits: bodies bounce back out at 40% of their speed. */
    private static final float WALL_BOUNCE = -0.4F;

    /** Speed threshold below which a body is considered settled (no more motion). */
    private static final float SETTLE_VEL_SQ = 0.001F;
    /** How many consecutive low-velocity ticks before we mark a body settled and freeze it. */
    private static final int SETTLE_TICKS = 12;

    private BonePhysicsSimulator() {}

    /**
     * Register a newly-spawned body. A second body for the same actor just
     * adds to that actor's list.
     */
    public static synchronized void add(BonePhysicsBody body) {
        IEntity actor = body == null ? null : body.actor.get();
        if (actor == null) return;
        // The actor must be non-null so the weak key can drop the whole list once the actor is
        // gone.
        BY_ACTOR.computeIfAbsent(actor, k -> new ArrayList<>()).add(body);
    }

    /**
     * One tick of gravity + collision + smoke trail for all bodies.
     */
    public static synchronized void onClientTick() {
        // Returns early so an idle tick does no Minecraft lookup.
        if (BY_ACTOR.isEmpty()) return;
        // level can be null when no world is loaded. Bodies then integrate without collision or
        // trails.
        Level world = Minecraft.getInstance().level;
        // Joint and separation passes run once per tick after all sub-steps, even on ticks with
        // zero sub-steps.
        for (List<BonePhysicsBody> bodies : BY_ACTOR.values()) {
            Iterator<BonePhysicsBody> it = bodies.iterator();
            while (it.hasNext()) {
                BonePhysicsBody b = it.next();
                if (b.dead) {
                    it.remove();
                    continue;
                }
                b.ticksAlive++;

                // Lifetime fade-out in last second
                if (b.lifetimeTicks > 0) {
                    // lifetimeTicks of 0 or less means the body never expires. Example: lifetime
                    // 100 at tick 90 leaves 10 ticks, so fade = 0.5 and the scale is half of
                    // baseScale.
                    int ticksUntilExpire = b.lifetimeTicks - b.ticksAlive;
                    if (ticksUntilExpire <= 20 && ticksUntilExpire > 0) {
                        // Scale baseScale → 0.0 over the last second
                        float fade = (float) ticksUntilExpire / 20.0f;
                        b.visualScale = b.baseScale * fade;
                    } else if (ticksUntilExpire <= 0) {
                        b.visualScale = 0.0f;
                        // A body marked dead here still gets this tick's physics. The iterator
                        // removes it on the next tick.
                        b.dead = true;
                    } else {
                        b.visualScale = b.baseScale;
                    }
                }

                // Held and settled bodies still age and fade above; only integration is skipped.
                if (b.settled || b.gravityGunHeld) continue; // no physics for held bodies

                // Sub-step: accumulate fractional tick budget
                b.tickAccumulator += b.slowMotion;
                int subSteps = 0;
                // Runs at most 5 sub-steps per tick, and any remainder stays in tickAccumulator
                // for later ticks. With slowMotion 0.25, one step runs every fourth tick; with
                // slowMotion 2.0, two steps run every tick.
                while (b.tickAccumulator >= 1.0f && subSteps < 5) {
                    b.tickAccumulator -= 1.0f;
                    tickBody(b, world);
                    subSteps++;
                }
            }
            // Joint constraint: keep salient bones at their bind-pose distance
            // from their model parent so they don't fly apart like loose marbles.
            applyJointConstraints(bodies, /* iterations */ 4);
            // After integrating all bodies for this actor, run inter-body
            // separation only for non-settled bodies that actually overlap.
            // Pairwise test is early-out on AABB-disjoint axis to keep this cheap.
            resolveInterBody(bodies);
        }
    }

    /**
     * Reusable scratch map for joint-constraint solver — bone-id → body lookup.
     * Cleared at the top and end of each {@link #applyJointConstraints(List, int)}
     * call so no state leaks between actors. Initial capacity 64.
     */
    private static final java.util.HashMap<Integer, BonePhysicsBody> SOLVER_BY_BONE = new java.util.HashMap<>(64);
    /** Hard ceiling on linear speed in world units / tick. */
    private static final float MAX_LINEAR_SPEED = 8.0f;
    /** Hard ceiling on each angular velocity component (radians / tick). */
    private static final float MAX_ANGULAR_SPEED = 1.5f;
    /** Squared linear-speed cap for the cheap-test fast path in tickBody. */
    private static final float MAX_LINEAR_SQ = MAX_LINEAR_SPEED * MAX_LINEAR_SPEED;

    /**
     * <b>Position Based Dynamics</b> joint-constraint solver.
     * 
     * For each joint child ↔ parent with bind-pose distance L:
     *   d_vec = child_pos − parent_pos
     *   d     = |d_vec|
     *   corr_factor = (d − L) / d
     *   offset      = d_vec * corr_factor * stiffness * 0.5
     *   both dynamic:   child_pos -= offset, parent_pos += offset
     *   parent settled: child_pos -= 2 * offset
     *   child settled:  parent_pos += 2 * offset
     * 
     * Big separations also flip both endpoints into "non-settled" so they
     * participate in the correction: a forearm hit by impact will drag the
     * upper-arm with it on the next pass instead of staying welded.
     * 
     * Iterating N times per tick (default 4) lets the chain converge
     * within one tick.
     */
    private static void applyJointConstraints(List<BonePhysicsBody> bodies, int iterations) {
        if (bodies.size() < 2) return;

        // Clear reusable lookup. No allocation.
        SOLVER_BY_BONE.clear();
        boolean anyConstrained = false;
        for (BonePhysicsBody b : bodies) {
            if (b.dead) continue;
            // Bodies sharing a boneIndex overwrite each other here, so a child joins only the last
            // such body listed.
            SOLVER_BY_BONE.put(b.boneIndex, b);
            if (b.jointStiffness > 0f && b.parentBoneIndex >= 0) anyConstrained = true;
        }
        if (!anyConstrained) {
            // Cleared before returning so the static map holds no body references between ticks.
            SOLVER_BY_BONE.clear();
            return;
        }
        final java.util.HashMap<Integer, BonePhysicsBody> byBone = SOLVER_BY_BONE;

        // finally clears the lookup even if the solver throws, so no bodies stay referenced.
        try {
            for (int iter = 0; iter < iterations; iter++) {
                for (BonePhysicsBody b : bodies) {
                    if (b.dead) continue;
                    if (b.jointStiffness <= 0f) continue;
                    if (b.parentBoneIndex < 0) continue;
                    if (b.bindDistanceToParent <= 0f) continue;

                    BonePhysicsBody parent = byBone.get(b.parentBoneIndex);
                    if (parent == null || parent.dead) continue;

                    float dx = b.position.x() - parent.position.x();
                    float dy = b.position.y() - parent.position.y();
                    float dz = b.position.z() - parent.position.z();
                    float d  = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Coincident endpoints have no direction to push along, and dividing by d
                    // would blow up.
                    if (d < 1e-5f) continue;

                    // This is the relative error (d − L) / d. Example: d = 1.2, L = 1.0 gives diff
                    // ≈ 0.1667. With stiffness 1, k = 0.5 and each end moves 1.2 × 0.1667 × 0.5 =
                    // 0.1, so the 0.2 error is closed in one pass.
                    float diff = (d - b.bindDistanceToParent) / d;
                    // Settle invalidation: if joint stretched/compressed
                    // meaningfully, BOTH endpoints must participate in
                    // the correction.
                    if (Math.abs(diff) > 0.05f) {
                        // Because diff is relative, 0.05 means about 5% of the current distance.
                        // Endpoints are unsettled before the split below, so a large error always
                        // takes the symmetric branch. Only smaller errors ever move just one side.
                        if (b.settled)      { b.settled      = false; b.settledCounter      = 0; }
                        if (parent.settled) { parent.settled = false; parent.settledCounter = 0; }
                    }
                    // With stiffness 1 a joint is fully corrected in one iteration. Lower values
                    // close part of the error each pass and rely on the repeated iterations to
                    // converge.
                    float k = b.jointStiffness * 0.5f; // symmetric split
                    float ox = dx * diff * k;
                    float oy = dy * diff * k;
                    float oz = dz * diff * k;

                    // Correction split:
                    //  • child settled   → parent takes the full correction.
                    //  • both dynamic    → symmetric split.
                    //  • parent settled  → child takes the full correction.
                    if (b.settled) {
                        parent.position.x += ox * 2f;
                        parent.position.y += oy * 2f;
                        parent.position.z += oz * 2f;
                    } else if (!parent.settled) {
                        b.position.x      -= ox;
                        b.position.y      -= oy;
                        b.position.z      -= oz;
                        parent.position.x += ox;
                        parent.position.y += oy;
                        parent.position.z += oz;
                    } else {
                        b.position.x -= ox * 2f;
                        b.position.y -= oy * 2f;
                        b.position.z -= oz * 2f;
                    }
                }
            }
        } finally {
            SOLVER_BY_BONE.clear();
        }
    }

    /**
     * Airborne smoke trail for fast-moving bodies: one puff per step at the
     * previous position. Falls back to
     * {@link net.minecraft.core.particles.ParticleTypes#SMOKE} when the
     * realistic smoke could not be spawned.
     */
    private static void emitTrailIfFast(BonePhysicsBody b, Level world) {
        if (!b.enableSmokeTrail) return;
        // Any failure in the trail is swallowed so it never interrupts the physics step.
        try {
            float speedSq = b.linearVelocity.lengthSquared();
            // 0.25 squared means a speed of 0.5 units per step. Slower bodies leave no trail.
            if (speedSq < 0.25f) return;
            double sx = b.prevPosition.x();
            double sy = b.prevPosition.y();
            double sz = b.prevPosition.z();
            // Prefer the realistic smoke emitter for thicker trails. Density
            // scales with sqrt(speedSq) so faster bodies produce denser puffs.
            // Falls back to the vanilla SMOKE particle when it isn't spawned.
            float density = Math.min(1.4f, 0.5f + (float) Math.sqrt(speedSq) * 0.4f);
            // Example densities: speed 0.5 gives 0.7, and from speed 2.25 up it is capped at 1.4.
            boolean spawned = FracturePhysicsBridge.spawnRealisticSmoke(sx, sy, sz, density);
            if (!spawned) {
                // The fallback puff drifts at most ±0.01 sideways and up to 0.03 upward.
                world.addParticle(net.minecraft.core.particles.ParticleTypes.SMOKE,
                                  sx, sy, sz,
                                  (Math.random() - 0.5) * 0.02, Math.random() * 0.03,
                                  (Math.random() - 0.5) * 0.02);
            }
        } catch (Throwable t) {
            // Particle spawn failures are ignored.
        }
    }

    /**
     * Inter-body separation — pushes overlapping bodies apart and applies a
     * small impulsive velocity exchange along the separation axis. Bodies
     * connected by a joint constraint are <em>skipped</em> here — they should
     * stay at their bind-pose distance, not be ejected by their own pair
     * collision.
     */
    private static void resolveInterBody(List<BonePhysicsBody> bodies) {
        int n = bodies.size();
        for (int i = 0; i < n; i++) {
            BonePhysicsBody a = bodies.get(i);
            // Settled bodies take no part, so a moving body can overlap a settled one without
            // either being pushed.
            if (a.dead || a.settled) continue;
            for (int j = i + 1; j < n; j++) {
                BonePhysicsBody b = bodies.get(j);
                if (b.dead || b.settled) continue;
                // Skip pairs joined by a joint constraint — joint solver owns
                // their spacing. Without this, self-collision would shove them
                // apart every tick and the joint solver would pull them back.
                if (a.jointStiffness > 0f || b.jointStiffness > 0f) {
                    // Only direct parent–child pairs are skipped. Bones further apart in the same
                    // chain still collide with each other.
                    if (a.parentBoneIndex == b.boneIndex || b.parentBoneIndex == a.boneIndex) continue;
                }
                float dx = b.position.x - a.position.x;
                float dy = b.position.y - a.position.y;
                float dz = b.position.z - a.position.z;
                float overlapX = a.halfExtents.x + b.halfExtents.x - Math.abs(dx);
                float overlapY = a.halfExtents.y + b.halfExtents.y - Math.abs(dy);
                float overlapZ = a.halfExtents.z + b.halfExtents.z - Math.abs(dz);
                // All three axes must overlap for the boxes to intersect. Exactly touching (0)
                // counts as apart.
                if (overlapX <= 0 || overlapY <= 0 || overlapZ <= 0) continue;

                // Pick min overlap axis as the separation axis (SAT).
                if (overlapY < overlapX && overlapY < overlapZ) {
                    // Each body moves half the overlap, so together they separate by exactly the
                    // overlap. Ties with X or Z fall through to those axes.
                    float push = overlapY * 0.5f * (dy >= 0 ? 1 : -1);
                    b.position.y += push;
                    a.position.y -= push;
                    // Equal-mass velocity exchange on Y
                    float avg = (a.linearVelocity.y + b.linearVelocity.y) * 0.5f;
                    // Velocities on this axis are averaged, then a 0.1 kick pushes the pair apart.
                    // For example, both at rest with b above gives a −0.1 and b +0.1. push is
                    // never zero here, so signum is ±1.
                    a.linearVelocity.y = avg - 0.1f * Math.signum(push);
                    b.linearVelocity.y = avg + 0.1f * Math.signum(push);
                } else if (overlapX < overlapZ) {
                    float push = overlapX * 0.5f * (dx >= 0 ? 1 : -1);
                    b.position.x += push;
                    a.position.x -= push;
                    float avg = (a.linearVelocity.x + b.linearVelocity.x) * 0.5f;
                    a.linearVelocity.x = avg - 0.1f * Math.signum(push);
                    b.linearVelocity.x = avg + 0.1f * Math.signum(push);
                } else {
                    float push = overlapZ * 0.5f * (dz >= 0 ? 1 : -1);
                    b.position.z += push;
                    a.position.z -= push;
                    float avg = (a.linearVelocity.z + b.linearVelocity.z) * 0.5f;
                    a.linearVelocity.z = avg - 0.1f * Math.signum(push);
                    b.linearVelocity.z = avg + 0.1f * Math.signum(push);
                }
            }
        }
    }

    /** Single rigid-body integration sub-step. */
    private static void tickBody(BonePhysicsBody b, Level world) {
        // Gravity
        b.linearVelocity.y += b.gravity;

        // Linear damping
        b.linearVelocity.mul(b.linearDamping);

        // HARD CLAMP on linear velocity so very fast bodies don't tunnel
        // through blocks. Cheap squared test first to skip the sqrt for the
        // common below-threshold case.
        if (b.linearVelocity.lengthSquared() > MAX_LINEAR_SQ) {
            // normalize cannot divide by zero here because the length squared is above 64.
            // Example: (6, 8, 0) has length 10 and becomes (4.8, 6.4, 0).
            b.linearVelocity.normalize().mul(MAX_LINEAR_SPEED);
        }

        // HARD CLAMP on angular velocity, per axis.
        if (b.angularVelocity.x >  MAX_ANGULAR_SPEED) b.angularVelocity.x =  MAX_ANGULAR_SPEED;
        // Each axis is clamped separately, so the combined angular speed can reach 1.5 × √3 ≈ 2.6
        // rad per step.
        if (b.angularVelocity.x < -MAX_ANGULAR_SPEED) b.angularVelocity.x = -MAX_ANGULAR_SPEED;
        if (b.angularVelocity.y >  MAX_ANGULAR_SPEED) b.angularVelocity.y =  MAX_ANGULAR_SPEED;
        if (b.angularVelocity.y < -MAX_ANGULAR_SPEED) b.angularVelocity.y = -MAX_ANGULAR_SPEED;
        if (b.angularVelocity.z >  MAX_ANGULAR_SPEED) b.angularVelocity.z =  MAX_ANGULAR_SPEED;
        if (b.angularVelocity.z < -MAX_ANGULAR_SPEED) b.angularVelocity.z = -MAX_ANGULAR_SPEED;

        // ---- CAPTURE PREV FOR INTERPOLATION ----
        // Before integrating, save the current pose so the renderer can lerp
        // between prev (start of step) and current (end of step) using
        // partialTick.
        b.prevPosition.set(b.position);
        b.prevRotation.set(b.rotation);

        // Position update
        b.position.add(b.linearVelocity);

        if (world != null) {
            // Runs after the move so the step's penetration is pushed back out before settle
            // detection sees the final velocity.
            resolveCollision(b, world);
        }

        // Smoke trail: if moving fast, drop one puff per step along the path.
        // Skipped for slow bodies to keep the particle budget down.
        if (world != null) {
            // The puff is at prevPosition, the start of the step, and the speed test uses the
            // velocity after any bounce.
            emitTrailIfFast(b, world);
        }

        // Angular velocity (air resistance decay)
        b.angularVelocity.mul(b.angularDamping);

        // Rotation update: apply this step's per-axis rotation on top of the
        // current orientation.
        Quaternionf delta = new Quaternionf()
            .rotateXYZ(b.angularVelocity.x, b.angularVelocity.y, b.angularVelocity.z);
        // premul applies delta on the left (delta × rotation), so the spin is about world axes
        // rather than the body's local axes. The normalize below keeps float drift from slowly
        // scaling the quaternion.
        b.rotation.premul(delta);
        b.rotation.normalize();

        // Settle detection
        float linSq = b.linearVelocity.lengthSquared();
        float angSq = b.angularVelocity.lengthSquared();
        // Linear and angular squared speeds are summed, so the body counts as still only when both
        // are tiny. For example, a linear speed of about 0.03 alone already reaches the 0.001
        // limit.
        if (linSq + angSq < SETTLE_VEL_SQ) {
            b.settledCounter++;
            // Counted per sub-step, not per tick. With slowMotion 0.5 a body needs 24 quiet ticks
            // before it freezes.
            if (b.settledCounter >= SETTLE_TICKS) {
                b.settled = true;
                // Copying the pose into prev stops the renderer from lerping from a stale start
                // pose while frozen. Within this class, only the joint solver clears settled
                // again.
                b.prevPosition.set(b.position);
                b.prevRotation.set(b.rotation);
                b.linearVelocity.zero();
                b.angularVelocity.zero();
                LOG.debug("[FRACTURE-DIAG] body for bone '{}' settled at ({}, {}, {})",
                    b.boneName, b.position.x, b.position.y, b.position.z);
            }
        } else {
            b.settledCounter = 0;
        }
    }

    /**
     * Crude block collision tuned for "bone clattering on the floor" rather
     * than precision. Tests a small AABB around the body center; if it overlaps
     * a non-air block, push out along the smallest-penetration axis and reflect
     * the corresponding velocity / angular component.
     */
    private static void resolveCollision(BonePhysicsBody b, Level world) {
        float minX = b.position.x - b.halfExtents.x;
        float minY = b.position.y - b.halfExtents.y;
        float minZ = b.position.z - b.halfExtents.z;
        float maxX = b.position.x + b.halfExtents.x;
        float maxY = b.position.y + b.halfExtents.y;
        float maxZ = b.position.z + b.halfExtents.z;

        // floor, not an int cast, so negative coordinates map to the right cell. A cast would turn
        // −0.5 into 0 instead of −1.
        int bx0 = (int) Math.floor(minX);
        int bx1 = (int) Math.floor(maxX);
        int by0 = (int) Math.floor(minY);
        int by1 = (int) Math.floor(maxY);
        int bz0 = (int) Math.floor(minZ);
        int bz1 = (int) Math.floor(maxZ);

        // One mutable position is reused for every cell to avoid allocating per lookup.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bx0; x <= bx1; x++) {
            for (int y = by0; y <= by1; y++) {
                for (int z = bz0; z <= bz1; z++) {
                    pos.set(x, y, z);
                    BlockState s;
                    try {
                        s = world.getBlockState(pos);
                    } catch (Throwable t) {
                        // A failed block lookup is treated as air, so the body passes through that
                        // cell.
                        continue; // lookup failed; assume free space
                    }
                    if (s.isAir()) continue;
                    // Non-air block — push body out along min penetration axis.
                    float penX = Math.min(maxX - x, (x + 1) - minX);
                    float penY = Math.min(maxY - y, (y + 1) - minY);
                    float penZ = Math.min(maxZ - z, (z + 1) - minZ);
                    // The resolved axis decides which impact effects (dust,
                    // sparks, shake, shatter, sound) fire and how strong.
                    if (penY < penX && penY < penZ) {
                        // Floor or ceiling — most visually obvious clatter
                        if (b.linearVelocity.y < 0) {
                            // Capture impact speed BEFORE reflection so the
                            // effects can scale with how hard we hit the floor.
                            float impactSpeed = -b.linearVelocity.y;
                            // Places the box bottom exactly on top of the struck block.
                            b.position.y = y + 1.0f + b.halfExtents.y;
                            b.linearVelocity.y *= b.groundBounce;
                            // Lateral bleed-off when bouncing (skidding).
                            b.linearVelocity.x *= 0.85f;
                            b.linearVelocity.z *= 0.85f;
                            // Tumble on bounce — angvel responds to lateral
                            // velocity at the moment of impact.
                            float tanX = b.linearVelocity.x;
                            float tanZ = b.linearVelocity.z;
                            // Tumble uses the lateral velocity after the 0.85 bleed-off, so
                            // skidding sets the spin axis.
                            b.angularVelocity.x += tanZ * 0.6f;
                            b.angularVelocity.z -= tanX * 0.6f;
                            // Floor friction on angvel — applied immediately
                            // on contact, not just in the per-tick decay.
                            b.angularVelocity.mul(0.85f);

                            // Dust puff at the contact point — low threshold
                            // so most floor contacts produce a puff.
                            if (b.enableImpactDust && impactSpeed > 0.15f) {
                                spawnImpactDust(world,
                                    b.position.x, b.position.y - b.halfExtents.y, b.position.z,
                                    s, impactSpeed);
                            }
                            // Sparks only on hard hits (impactSpeed > 0.4).
                            if (b.enableImpactDust && impactSpeed > 0.4f) {
                                spawnImpactSparks(world,
                                    b.position.x, b.position.y - b.halfExtents.y, b.position.z,
                                    impactSpeed);
                            }
                            if (b.enableCameraShake && impactSpeed > 0.35f) {
                                CameraShakeManager.addShake(impactSpeed);
                            }
                            // Sufficient floor impact throws debris chunks of
                            // the block under the body.
                            if (b.enableBlockShatter && impactSpeed > 0.3f && b.blockShatterCount > 0) {
                                spawnBlockShatter(s, x, y, z, b.position.x, b.position.y, b.position.z, impactSpeed, b.blockShatterCount);
                            }
                            if (b.enablePropagation && impactSpeed > 0.5f) {
                                BlockShatterPropagator.trigger(
                                    new BlockPos(x, y, z),
                                    new Vector3f(b.linearVelocity.x, b.linearVelocity.y, b.linearVelocity.z),
                                    b.propagationRadius,
                                    b.propagationSpeed,
                                    /* chunksPerBlock */ Math.max(1, b.blockShatterCount / 2),
                                    /* breakBlocks */    b.destroyBlocks
                                );
                            }
                            // First floor contact also plays an impact sound —
                            // gated by playedFirstImpactSound so a body rolling
                            // along the floor doesn't spam the sound.
                            if (b.enableImpactSound && !b.playedFirstImpactSound && impactSpeed > 0.2f) {
                                playImpactSound(world,
                                    b.position.x, b.position.y - b.halfExtents.y, b.position.z,
                                    s, impactSpeed);
                                // Set once per body and never reset here, so only the first
                                // qualifying floor hit makes a sound.
                                b.playedFirstImpactSound = true;
                            }
                        } else {
                            // Hit ceiling — just stop the upward velocity
                            b.position.y = y - b.halfExtents.y;
                            b.linearVelocity.y = 0;
                        }
                    } else if (penX < penZ) {
                        // X-axis wall — impact force = |vX| (the velocity that
                        // pushed us into the wall). Effects scale with this.
                        float wallImpactSpeed = Math.abs(b.linearVelocity.x);
                        // WALL_BOUNCE reverses and scales the velocity. Example: vX 0.5 becomes
                        // −0.2.
                        if (b.linearVelocity.x > 0) {
                            b.position.x = x - b.halfExtents.x;
                            b.linearVelocity.x *= WALL_BOUNCE;
                        } else {
                            b.position.x = x + 1.0f + b.halfExtents.x;
                            b.linearVelocity.x *= WALL_BOUNCE;
                        }
                        // Spin is fed from the velocities left after reflection.
                        b.angularVelocity.y += b.linearVelocity.z * 0.4f;
                        b.angularVelocity.z -= b.linearVelocity.y * 0.4f;
                        b.angularVelocity.mul(0.85f);
                        // Fast wall hit throws debris chunks of the struck
                        // block. No sound for wall collisions.
                        if (b.enableBlockShatter && wallImpactSpeed > 0.3f && b.blockShatterCount > 0) {
                            spawnBlockShatter(s, x, y, z, b.position.x, b.position.y, b.position.z, wallImpactSpeed, b.blockShatterCount);
                        }
                        if (b.enablePropagation && wallImpactSpeed > 0.5f) {
                            BlockShatterPropagator.trigger(
                                new BlockPos(x, y, z),
                                new Vector3f(b.linearVelocity.x, b.linearVelocity.y, b.linearVelocity.z),
                                b.propagationRadius, b.propagationSpeed,
                                Math.max(1, b.blockShatterCount / 2), b.destroyBlocks
                            );
                        }
                        // Dust on wall hit — scales with wallImpactSpeed.
                        if (b.enableImpactDust && wallImpactSpeed > 0.3f) {
                            spawnImpactDust(world,
                                b.position.x, b.position.y, b.position.z,
                                s, wallImpactSpeed);
                        }
                        if (b.enableCameraShake && wallImpactSpeed > 0.35f) {
                            CameraShakeManager.addShake(wallImpactSpeed);
                        }
                    } else {
                        // Z-axis wall — same shape as X.
                        float wallImpactSpeed = Math.abs(b.linearVelocity.z);
                        if (b.linearVelocity.z > 0) {
                            b.position.z = z - b.halfExtents.z;
                            b.linearVelocity.z *= WALL_BOUNCE;
                        } else {
                            b.position.z = z + 1.0f + b.halfExtents.z;
                            b.linearVelocity.z *= WALL_BOUNCE;
                        }
                        b.angularVelocity.x += b.linearVelocity.y * 0.4f;
                        b.angularVelocity.y -= b.linearVelocity.x * 0.4f;
                        b.angularVelocity.mul(0.85f);
                        // Fast wall hit throws debris chunks of the struck
                        // block. No sound for wall collisions.
                        if (b.enableBlockShatter && wallImpactSpeed > 0.3f && b.blockShatterCount > 0) {
                            spawnBlockShatter(s, x, y, z, b.position.x, b.position.y, b.position.z, wallImpactSpeed, b.blockShatterCount);
                        }
                        if (b.enablePropagation && wallImpactSpeed > 0.5f) {
                            BlockShatterPropagator.trigger(
                                new BlockPos(x, y, z),
                                new Vector3f(b.linearVelocity.x, b.linearVelocity.y, b.linearVelocity.z),
                                b.propagationRadius, b.propagationSpeed,
                                Math.max(1, b.blockShatterCount / 2), b.destroyBlocks
                            );
                        }
                        // Dust on wall hit — scales with wallImpactSpeed.
                        if (b.enableImpactDust && wallImpactSpeed > 0.3f) {
                            spawnImpactDust(world,
                                b.position.x, b.position.y, b.position.z,
                                s, wallImpactSpeed);
                        }
                        if (b.enableCameraShake && wallImpactSpeed > 0.35f) {
                            CameraShakeManager.addShake(wallImpactSpeed);
                        }
                    }
                    // Only one block is resolved per step. Cells are scanned from lowest x, then
                    // y, then z, so that block wins and any other overlaps are left for later
                    // sub-steps.
                    return; // only the first non-air block is resolved per step
                }
            }
        }
    }

    /**
     * Impact sound — plays the material's own step sound for the surface we
     * just hit. Pitch varies between 0.9 and 1.05 per call so a sustained
     * landing doesn't sound like a metronome.
     */
    private static void playImpactSound(Level world, float x, float y, float z,
                                        BlockState impactedBlock, float impactSpeed) {
        try {
            net.minecraft.world.level.block.SoundType group = impactedBlock.getSoundType();
            if (group == null) return;
            net.minecraft.sounds.SoundEvent stepSound = group.getStepSound();
            if (stepSound == null) return;
            // Example: speed 0.2 gives volume 0.5, reaching the 1.0 cap at speed 1.2.
            float volume = Math.min(1.0f, 0.4f + impactSpeed * 0.5f);
            // Pitch falls in [0.9, 1.05).
            float pitch = 0.9f + (float) Math.random() * 0.15f;
            // The final false turns off the distance-based delay, so the sound plays at once.
            world.playLocalSound(x, y, z, stepSound, net.minecraft.sounds.SoundSource.BLOCKS,
                                 volume, pitch, false);
        } catch (Throwable t) { /* ignore */ }
    }

    /**
     * Spawn a small burst of crit sparks at the impact point when the bone
     * hits a floor hard.
     */
    private static void spawnImpactSparks(Level world, float x, float y, float z, float impactSpeed) {
        try {
            // Always between 4 and 12. The caller only passes speeds above 0.4, which gives at
            // least 2.4 and is raised to 4; speed 2.0 reaches 12.
            int sparkCount = Math.min(12, Math.max(4, (int)(impactSpeed * 6.0f)));
            java.util.Random rng = new java.util.Random();
            for (int i = 0; i < sparkCount; i++) {
                // Spray mostly horizontal
                double vx = (rng.nextDouble() - 0.5) * impactSpeed * 0.8;
                double vy = rng.nextDouble() * impactSpeed * 0.5;
                double vz = (rng.nextDouble() - 0.5) * impactSpeed * 0.8;
                world.addParticle(
                    net.minecraft.core.particles.ParticleTypes.CRIT,
                    x, y, z, vx, vy, vz
                );
            }
        } catch (Throwable t) { /* ignore */ }
    }

    /**
     * Debris effect for a hard impact on a block: delegates to
     * {@link FracturePhysicsBridge#spawnDebrisChunkWithState} once per chunk,
     * tagged with the impacted block's BlockState.
     *
     * <p>Chunks spawn on the body's side of the block and fly back out of it
     * toward the body, with some random spread.</p>
     *
     * <p>Returns silently when the bridge is unavailable or count is not
     * positive. Safe to call always.</p>
     */
    private static void spawnBlockShatter(net.minecraft.world.level.block.state.BlockState block,
                                            int blockX, int blockY, int blockZ,
                                            float bodyX, float bodyY, float bodyZ,
                                            float impactSpeed, int count) {
        if (!FracturePhysicsBridge.isAvailable()) return;
        if (count <= 0) return;
        try {
            // Direction = (target.center - body.pos) normalized.
            float outX = blockX + 0.5f - bodyX;
            float outY = blockY + 0.5f - bodyY;
            float outZ = blockZ + 0.5f - bodyZ;
            float len = (float) Math.sqrt(outX * outX + outY * outY + outZ * outZ);
            // If the body sits on the block centre, the vector stays near zero and the chunks get
            // only jitter.
            if (len > 1e-4f) {
                outX /= len; outY /= len; outZ /= len;
            }
            java.util.Random rng = new java.util.Random();
            // Example: speed 0.3 gives 0.55, capped at 2.0 from speed 3.2.
            float speedScale = Math.min(2.0f, 0.4f + impactSpeed * 0.5f);
            for (int i = 0; i < count; i++) {
                // Slight jitter so chunks fan out instead of one perfect plume.
                double sx = blockX + 0.5f - outX * 0.4f + (rng.nextFloat() - 0.5f) * 0.4f;
                double sy = blockY + 0.5f - outY * 0.4f + (rng.nextFloat() - 0.5f) * 0.4f;
                double sz = blockZ + 0.5f - outZ * 0.4f + (rng.nextFloat() - 0.5f) * 0.4f;
                double vx = -outX * speedScale + (rng.nextFloat() - 0.5f) * 0.5f;
                double vy = -outY * speedScale + rng.nextFloat() * 0.3f;
                double vz = -outZ * speedScale + (rng.nextFloat() - 0.5f) * 0.5f;
                FracturePhysicsBridge.spawnDebrisChunkWithState(
                    sx, sy, sz, vx, vy, vz, block
                );
            }
        } catch (Throwable t) { /* ignore */ }
    }

    /**
     * Dust effect spawned on block collision — particles tagged with the
     * impacted block's BlockState so they render with the matching block texture
     * (using {@link net.minecraft.core.particles.BlockParticleOption}). Count
     * and velocity scale with {@code impactSpeed}; {@code vy} is biased
     * upward so debris arcs into the air even when the impact is horizontal.
     * Harder hits also add realistic smoke when it is available.
     */
    private static void spawnImpactDust(Level world, float x, float y, float z,
                                        net.minecraft.world.level.block.state.BlockState impactedBlock,
                                        float impactSpeed) {
        try {
            // Always between 3 and 20. Example: speed 0.15 gives 1 and is raised to 3; 2.5 and
            // above gives 20.
            int count = Math.min(20, Math.max(3, (int)(impactSpeed * 8.0f)));
            // BlockParticleOption takes (type, blockstate) — ParticleTypes.BLOCK
            // is the right type for "render with this block's texture".
            net.minecraft.core.particles.BlockParticleOption effect =
                new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, impactedBlock);
            java.util.Random rng = new java.util.Random();
            for (int i = 0; i < count; i++) {
                // Spray outward in horizontal plane + small upward bias
                double vx = (rng.nextDouble() - 0.5) * impactSpeed * 0.6;
                double vy = rng.nextDouble() * impactSpeed * 0.4;
                double vz = (rng.nextDouble() - 0.5) * impactSpeed * 0.6;
                world.addParticle(effect, x, y, z, vx, vy, vz);
            }

            // Smoke on impact when realistic smoke is available.
            // Scales with impactSpeed so harder hits throw bigger puffs.
            // Capped at 6 emitters per impact.
            if (FracturePhysicsBridge.isSmokeAvailable()
                    && impactSpeed > 0.2f) {
                // Example: speed 0.5 gives 1 puff and speed 2.0 gives 6. Density reaches its 1.5
                // cap at speed about 1.13.
                int smokeCount = Math.min(6, Math.max(1, (int)(impactSpeed * 3.0f)));
                float density = Math.min(1.5f, 0.6f + impactSpeed * 0.8f);
                for (int i = 0; i < smokeCount; i++) {
                    double dx = (rng.nextDouble() - 0.5) * 0.6;
                    double dy = rng.nextDouble() * 0.4;
                    double dz = (rng.nextDouble() - 0.5) * 0.6;
                    FracturePhysicsBridge.spawnRealisticSmoke(
                        x + dx, y + dy, z + dz, density);
                }
            }
        } catch (Throwable t) { /* ignore */ }
    }

    /**
     * Apply per-body transform overrides to the actor's armature.
     */
    public static synchronized void applyOverrides(IEntity actor, BOBJArmature armature) {
        if (actor == null || armature == null || armature.matrices == null) return;
        // The list can still hold dead bodies until the next tick prunes them; they are skipped
        // below.
        List<BonePhysicsBody> bodies = BY_ACTOR.get(actor);
        if (bodies == null || bodies.isEmpty()) return;

        double actorX = actor.getX();
        double actorY = actor.getY();
        double actorZ = actor.getZ();

        // Pull partialTick from Minecraft's delta tracker, clamped to [0,1],
        // so the body pose is interpolated between physics ticks.
        float tickDelta;
        try {
            tickDelta = net.minecraft.client.Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
            // Clamped so an out-of-range partial tick cannot extrapolate past the physics poses.
            if (tickDelta < 0f) tickDelta = 0f;
            if (tickDelta > 1f) tickDelta = 1f;
        } catch (Throwable t) {
            // On failure, 1 shows the latest physics pose with no interpolation.
            tickDelta = 1f;
        }

        org.joml.Matrix4f scratch = new org.joml.Matrix4f();
        for (BonePhysicsBody b : bodies) {
            // Bone indices outside the armature are skipped instead of writing past the array.
            if (b.dead || b.boneIndex < 0 || b.boneIndex >= armature.matrices.length) continue;
            Matrix4f override = b.computeOverrideMatrixInterpolated(actorX, actorY, actorZ, tickDelta, scratch);
            // Store a copy: the scratch matrix is reused for every body, and
            // later in-place edits of the armature slot must not write into it.
            armature.matrices[b.boneIndex] = new Matrix4f(override);
        }
    }

    /** Drop all bodies for an actor. */
    public static synchronized void clearActor(IEntity actor) {
        if (actor == null) return;
        List<BonePhysicsBody> bodies = BY_ACTOR.remove(actor);
        if (bodies != null) {
            // Marked dead so any list still referencing these bodies, such as a snapshot, treats
            // them as gone.
            for (BonePhysicsBody b : bodies) b.dead = true;
        }
    }

    /** Drop ALL bodies. */
    public static synchronized void clearAll() {
        for (List<BonePhysicsBody> bodies : BY_ACTOR.values()) {
            for (BonePhysicsBody b : bodies) b.dead = true;
        }
        BY_ACTOR.clear();
    }

    /** Total bodies across all actors (for diagnostics). */
    public static synchronized int activeBodyCount() {
        int n = 0;
        // Includes dead bodies not yet pruned by the next tick.
        for (List<BonePhysicsBody> bodies : BY_ACTOR.values()) n += bodies.size();
        return n;
    }

    /** Snapshot the internal map for diagnostics. Returned map is a copy. */
    public static synchronized Map<IEntity, List<BonePhysicsBody>> snapshotBodies() {
        // Only the lists are copied; the body objects are shared with the live simulation.
        Map<IEntity, List<BonePhysicsBody>> copy = new HashMap<>(BY_ACTOR.size() * 2);
        for (Map.Entry<IEntity, List<BonePhysicsBody>> e : BY_ACTOR.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }

    /** True if any active body exists for this actor + bone. */
    public static synchronized boolean hasFractured(IEntity actor, int boneIndex) {
        if (actor == null || boneIndex < 0) return false;
        List<BonePhysicsBody> bodies = BY_ACTOR.get(actor);
        if (bodies == null) return false;
        for (BonePhysicsBody b : bodies) {
            if (!b.dead && b.boneIndex == boneIndex) return true;
        }
        return false;
    }
}
