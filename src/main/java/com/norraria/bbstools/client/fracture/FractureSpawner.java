package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.fracture.ModelFractureActionClip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import braridor.bbs_mod.forms.entities.IEntity;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spawns {@link BonePhysicsBody} pieces for a freshly-fractured entity.
 * Uses {@link BoneMeshExtractor} for the fragment data and an optional
 * {@link com.norraria.bbstools.fracture.ModelFractureActionClip} for
 * per-action physics tuning.
 *
 * <p>For each extracted bone accepted by the bone-name filter that has not
 * already fractured:
 * <ol>
 *   <li>Take the bone's bind-space pivot (translation from the bind matrix).</li>
 *   <li>Transform the pivot through the bone's animated world matrix to get
 *       the pivot's current position relative to the model origin.</li>
 *   <li>Position the body at {@code actorWorld + animatedPivot} and seed it
 *       with the entity's velocity plus a small random kick.</li>
 *   <li>Register the body with {@link BonePhysicsSimulator}.</li>
 * </ol>
 */
public final class FractureSpawner {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/spawner");
    private static final Random RNG = new Random();

    /** Bag of bodies and the indices of bones that fractured. */
    public static final class Result {
        public final List<BonePhysicsBody> spawnedBodies;
        public final Set<Integer> fracturedBoneIndices;

        public Result(List<BonePhysicsBody> spawnedBodies, Set<Integer> fracturedBoneIndices) {
            this.spawnedBodies = spawnedBodies;
            this.fracturedBoneIndices = fracturedBoneIndices;
        }

        /**
         * Only the body list is checked. The index set is filled alongside it, so both are empty
         * together.
         */
        public boolean isEmpty() {
            return spawnedBodies == null || spawnedBodies.isEmpty();
        }
    }

    private FractureSpawner() {}

    /**
     * Search the actor's currently-loaded model for bones to fracture.
     *
     * @param actor              the live form entity (provides bones + already-fractured state)
     * @param actorWorldX/Y/Z    actor's current world position
     * @param actorVelocity      actor's current velocity (copied to spawned bodies + jittered)
     * @param forceJitter        scalar applied to a per-bone random force vector
     * @param allowedBoneNames   filter — empty / null = all bones may fracture
     * @param spawnTick          current bridge tick
     * @param lifetimeTicks      visual-piece lifetime
     */
    public static Result fracture(IEntity actor,
                                   double actorWorldX, double actorWorldY, double actorWorldZ,
                                   Vector3f actorVelocity,
                                   float forceJitter,
                                   Set<String> allowedBoneNames,
                                   int spawnTick,
                                   int lifetimeTicks)
    {
        // Passing null tuning leaves every body with the values from createBodyFor.
        return fracture(actor, actorWorldX, actorWorldY, actorWorldZ, actorVelocity,
                forceJitter, allowedBoneNames, spawnTick, lifetimeTicks, null);
    }

    /**
     * Variant of {@link #fracture(IEntity, double, double, double, Vector3f, float, Set, int, int)}
     * that takes the originating {@link ModelFractureActionClip} so per-action
     * physics-tuning overrides (gravity, damping, impulses, etc.) can be
     * applied to the spawned body. Pass {@code null} for defaults.
     */
    public static Result fracture(IEntity actor,
                                   double actorWorldX, double actorWorldY, double actorWorldZ,
                                   Vector3f actorVelocity,
                                   float forceJitter,
                                   Set<String> allowedBoneNames,
                                   int spawnTick,
                                   int lifetimeTicks,
                                   com.norraria.bbstools.fracture.ModelFractureActionClip tuning)
    {
        LOG.info("[FRACTURE-DIAG] FractureSpawner.fracture entered — actor={}",
                actor == null ? "NULL" : "ok");
        // Callers always get a non-null Result with mutable, empty collections, never null.
        if (actor == null) return new Result(new ArrayList<>(), new HashSet<>());
        List<BoneMeshExtractor.BoneFragment> fragments = BoneMeshExtractor.extract(actor);
        if (fragments.isEmpty())
        {
            LOG.warn("[FRACTURE-DIAG] BoneMeshExtractor returned 0 fragments — see preceding diags");
            return new Result(new ArrayList<>(), new HashSet<>());
        }

        List<BonePhysicsBody> spawned = new ArrayList<>();
        Set<Integer> fracturedIndices = new HashSet<>();

        for (BoneMeshExtractor.BoneFragment frag : fragments)
        {
            // A null or empty filter lets every bone through. A non-empty filter keeps only exact
            // name matches.
            if (allowedBoneNames != null && !allowedBoneNames.isEmpty()
                    && !allowedBoneNames.contains(frag.boneName))
            {
                continue; // user-pick-the-bones semantics
            }
            if (frag.isEmpty()) continue;
            // Bones already marked fractured for this actor are skipped, so repeated calls do not
            // spawn a second body for the same bone.
            if (BonePhysicsSimulator.hasFractured(actor, frag.boneIndex)) continue;

            BonePhysicsBody body = createBodyFor(actor, frag,
                    actorWorldX, actorWorldY, actorWorldZ,
                    actorVelocity, forceJitter,
                    spawnTick, lifetimeTicks);
            // Per-action physics tuning.
            if (tuning != null)
            {
                // Gravity is forced to zero or below whatever sign the tuning holds, so 9.8 and
                // -9.8 both give -9.8.
                body.gravity = -Math.abs(tuning.gravity.get().floatValue());
                body.linearDamping = tuning.linearDamping.get().floatValue();
                body.angularDamping = tuning.angularDamping.get().floatValue();
                // Bounce is stored as a non-positive factor regardless of the sign entered, so 0.4
                // and -0.4 both become -0.4.
                body.groundBounce = -Math.abs(tuning.groundBounce.get().floatValue());
                // Re-roll the initial angular-velocity kick with the user's
                // chosen magnitude. 0 means calm flops, large means chaotic
                // tumbling on spawn.
                float aj = tuning.angularJitter.get().floatValue();
                // This replaces the fixed kick from createBodyFor. Each axis falls in [-aj/2,
                // aj/2), so aj = 4 gives at most ±2 per axis and aj = 0 gives no spin at all.
                body.angularVelocity.set(
                        (RNG.nextFloat() - 0.5f) * aj,
                        (RNG.nextFloat() - 0.5f) * aj,
                        (RNG.nextFloat() - 0.5f) * aj);
                body.enableImpactDust = tuning.enableImpactDust.get().booleanValue();
                body.enableImpactSound = tuning.enableImpactSound.get().booleanValue();
                body.enableSmokeTrail = tuning.enableSmokeTrail.get().booleanValue();
                body.enableCameraShake = tuning.enableCameraShake.get().booleanValue();
                // Velocity multiplier scales whatever was inherited; the impulse
                // vector adds a constant world-space push on top. Set the
                // multiplier to 0 to ignore the entity's pre-fracture momentum.
                float velMul = tuning.velocityMultiplier.get().floatValue();
                // Scaling must happen before the impulse is added so the impulse itself is never
                // scaled. With a multiplier of 0, the body moves only by the impulse.
                if (velMul != 1.0f) body.linearVelocity.mul(velMul);
                body.linearVelocity.x += tuning.impulseX.get().floatValue();
                body.linearVelocity.y += tuning.impulseY.get().floatValue();
                body.linearVelocity.z += tuning.impulseZ.get().floatValue();
                body.jointStiffness = tuning.jointStiffness.get().floatValue();
                body.slowMotion = tuning.slowMotion.get().floatValue();
                // World-fracture flags are copied to the body so the
                // physics tick can read them at runtime.
                body.enableBlockShatter = tuning.enableBlockShatter.get().booleanValue();
                body.blockShatterCount = tuning.blockShatterCount.get().intValue();
                body.enablePropagation = tuning.enablePropagation.get().booleanValue();
                body.propagationRadius = tuning.propagationRadius.get().intValue();
                body.propagationSpeed = tuning.propagationSpeed.get().intValue();
                body.destroyBlocks = tuning.destroyBlocks.get().booleanValue();
            }
            BonePhysicsSimulator.add(body);
            spawned.add(body);
            // Only bones that actually produced a body are recorded. Filtered, empty and
            // previously fractured bones are left out.
            fracturedIndices.add(frag.boneIndex);

            LOG.info("[FRACTURE-DIAG]   bone '{}' (idx {}) fracture body created at world ({}, {}, {}), vel=({}, {}, {})",
                    frag.boneName, frag.boneIndex,
                    body.position.x, body.position.y, body.position.z,
                    body.linearVelocity.x, body.linearVelocity.y, body.linearVelocity.z);

            // pieceCount > 1 routes the extra chunks through
            // FracturePhysicsBridge.spawnDebrisChunk.
            if (tuning != null && tuning.pieceCount.get().intValue() > 1)
            {
                // pieceCount counts the main body too, so a pieceCount of 3 adds 2 debris chunks
                // per bone.
                int extra = tuning.pieceCount.get().intValue() - 1;
                spawnDebrisCloud(body, frag, extra);
            }
        }

        // Warn when the requested debris count is large enough that
        // PhysicsMod's particle cap may drop some chunks.
        if (tuning != null && tuning.pieceCount.get().intValue() > 1)
        {
            // Each spawned bone adds pieceCount - 1 chunks. For example, 30 bones with pieceCount
            // 10 gives 270, which is above the 250 threshold and triggers the log line.
            int totalExtras = spawned.size() * (tuning.pieceCount.get().intValue() - 1);
            if (totalExtras > 250)
            {
                LOG.info("Fracture requested {} debris chunks ({} bones × {} extras). " +
                        "PhysicsMod's particle cap may drop some. Lower pieceCount if visible debris " +
                        "loss is undesirable.",
                        totalExtras, spawned.size(), tuning.pieceCount.get().intValue() - 1);
            }
        }
        LOG.info("[FRACTURE-DIAG] FractureSpawner produced {} bodies for actor", spawned.size());
        return new Result(spawned, fracturedIndices);
    }

    /** Spawns {@code count} debris chunks through {@link FracturePhysicsBridge},
     * scattered inside the parent's bounding volume with the parent's velocity
     * plus small noise. Does nothing if the bridge is unavailable. */
    private static void spawnDebrisCloud(BonePhysicsBody parent, BoneMeshExtractor.BoneFragment frag, int count) {
        // A count of zero or less spawns nothing, as does an unavailable bridge.
        if (!FracturePhysicsBridge.isAvailable() || count <= 0) return;
        float sx = parent.halfExtents.x;
        float sy = parent.halfExtents.y;
        float sz = parent.halfExtents.z;
        for (int i = 0; i < count; i++) {
            // Each chunk starts within one half-extent of the parent's position on every axis, so
            // it lies inside the parent's box.
            double px = parent.position.x + (RNG.nextFloat() - 0.5f) * 2f * sx;
            double py = parent.position.y + (RNG.nextFloat() - 0.5f) * 2f * sy;
            double pz = parent.position.z + (RNG.nextFloat() - 0.5f) * 2f * sz;
            double vx = parent.linearVelocity.x + (RNG.nextFloat() - 0.5f) * 0.6f;
            // Vertical noise is always upward, between +0.05 and +0.45 on top of the parent's
            // velocity. Horizontal noise is ±0.3.
            double vy = parent.linearVelocity.y + RNG.nextFloat() * 0.4f + 0.05f;
            double vz = parent.linearVelocity.z + (RNG.nextFloat() - 0.5f) * 0.6f;
            FracturePhysicsBridge.spawnDebrisChunk(px, py, pz, vx, vy, vz, frag.boneIndex + i);
        }
    }

    private static BonePhysicsBody createBodyFor(IEntity actor,
                                                  BoneMeshExtractor.BoneFragment frag,
                                                  double actorX, double actorY, double actorZ,
                                                  Vector3f actorVelocity,
                                                  float forceJitter,
                                                  int spawnTick, int lifetimeTicks)
    {
        BonePhysicsBody body = new BonePhysicsBody(actor, frag.boneIndex, frag.boneName,
                spawnTick, lifetimeTicks);

        // bindPivot = translation part of the bone's bind matrix.
        body.bindPivot.set(frag.bindBoneMatrix.m30(), frag.bindBoneMatrix.m31(), frag.bindBoneMatrix.m32());

        body.initialBoneMatrix.set(frag.worldMatrix);

        // animatedPivot = bind pivot transformed through the animated bone
        // matrix, relative to the model origin.
        body.animatedPivot.set(body.bindPivot);
        // transformPosition applies the matrix's translation as well as its rotation and scale, so
        // the result is the pivot's animated position relative to the model origin.
        body.initialBoneMatrix.transformPosition(body.animatedPivot);
        body.parentBoneIndex = frag.parentBoneIndex;
        body.bindDistanceToParent = frag.bindDistanceToParent;

        // Initial world position: actor's current pos + bone's animated pivot.
        body.position.set(
                (float) (actorX + body.animatedPivot.x),
                (float) (actorY + body.animatedPivot.y),
                (float) (actorZ + body.animatedPivot.z)
        );
        // Setting the previous position equal to the current one means the first step starts with
        // no displacement.
        body.prevPosition.set(body.position);
        body.initialActorX = actorX;
        body.initialActorY = actorY;
        body.initialActorZ = actorZ;

        // Start with identity orientation.
        body.rotation.identity();

        // Initial force: entity velocity plus a small per-bone random kick
        if (actorVelocity != null)
        {
            // With a null velocity, linearVelocity keeps the value set by the body constructor.
            body.linearVelocity.set(actorVelocity);
        }
        // Zero, negative or NaN jitter adds no random push.
        if (forceJitter > 0)
        {
            // X and Z each gain a value in [-forceJitter, forceJitter). Y gains a value in [0,
            // forceJitter), so pieces never get a downward push from jitter.
            body.linearVelocity.x += (RNG.nextFloat() - 0.5f) * 2f * forceJitter;
            body.linearVelocity.y += RNG.nextFloat() * forceJitter;          // upward bias
            body.linearVelocity.z += (RNG.nextFloat() - 0.5f) * 2f * forceJitter;
        }

        // Small random angular kick so the piece visibly spins while tumbling.
        body.angularVelocity.set(
                (RNG.nextFloat() - 0.5f) * 0.15f,
                (RNG.nextFloat() - 0.5f) * 0.15f,
                (RNG.nextFloat() - 0.5f) * 0.15f
        );

        // Compute mesh AABB half-extents. Falls back to a 0.3-block cube if
        // local verts are empty.
        computeHalfExtents(frag.verticesLocal, body.halfExtents);
        // Slight per-spawn scale variation so two pieces from the same bone
        // don't look pixel-identical when they overlap.
        body.baseScale = 0.95f + RNG.nextFloat() * 0.10f;
        // The scale falls in [0.95, 1.05), and the visual scale starts equal to it.
        body.visualScale = body.baseScale;

        return body;
    }

    private static void computeHalfExtents(List<Vector3f> vertices, Vector3f outHalfExtents) {
        if (vertices == null || vertices.isEmpty()) {
            // Empty or null vertex lists fall back to a 0.3 half-extent cube.
            outHalfExtents.set(0.3f, 0.3f, 0.3f);
            return;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        // The max values start at -Float.MAX_VALUE rather than Float.MIN_VALUE, because MIN_VALUE
        // is the smallest positive float and would break all-negative coordinates.
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (Vector3f v : vertices) {
            if (v.x < minX) minX = v.x;
            if (v.y < minY) minY = v.y;
            if (v.z < minZ) minZ = v.z;
            if (v.x > maxX) maxX = v.x;
            if (v.y > maxY) maxY = v.y;
            if (v.z > maxZ) maxZ = v.z;
        }
        // Half-extent = (max - min) / 2, with a floor so degenerate
        // (flat-plane) bones don't end up with zero thickness.
        outHalfExtents.set(
                Math.max(0.05f, (maxX - minX) * 0.5f),
                Math.max(0.05f, (maxY - minY) * 0.5f),
                Math.max(0.05f, (maxZ - minZ) * 0.5f)
        );
    }
}
