package com.norraria.bbstools.client.fracture;

import java.lang.ref.WeakReference;

import braridor.bbs_mod.forms.entities.IEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-bone rigid-body state for the bone dust simulation.
 *
 * <p>Mutable on purpose — the simulator updates the vectors and flags in
 * place each tick.</p>
 */
public final class BonePhysicsBody
{
    /** The actor this bone was extracted from, held weakly so the simulator's weak key can drop it. */
    public final WeakReference<IEntity> actor;

    /** Bone's index inside the actor's {@link braridor.bbs_mod.bobj.BOBJArmature}. */
    public final int boneIndex;

    /** Human-readable bone name (for UI / debug). */
    public final String boneName;

    /** Current world position of the bone. */
    public final Vector3f position = new Vector3f();

    /** Previous tick's position — used for display interpolation. */
    public final Vector3f prevPosition = new Vector3f();

    /** Linear velocity in blocks/tick. */
    public final Vector3f linearVelocity = new Vector3f();

    /** Current rotation as a quaternion. */
    public final Quaternionf rotation = new Quaternionf();

    /** Rotation last tick — for slerp during display interpolation. */
    public final Quaternionf prevRotation = new Quaternionf();

    /** Angular velocity. */
    public final Vector3f angularVelocity = new Vector3f();

    /**
     * Animated pivot position in bone-local space. Rotated and scaled in
     * the display matrix to place the bone.
     */
    public final Vector3f animatedPivot = new Vector3f();

    /** Bind-pose pivot position in bone-local space. */
    public final Vector3f bindPivot = new Vector3f();

    /** Bone transform applied last in the display matrix. */
    public final Matrix4f initialBoneMatrix = new Matrix4f();

    /** Actor's world X/Y/Z captured at extraction time. */
    public double initialActorX, initialActorY, initialActorZ;

    /** Per-bone half size; defaults to a 0.6 block cube. */
    public final Vector3f halfExtents = new Vector3f(0.3F, 0.3F, 0.3F);

    /** The game tick on which this body spawned. */
    public final int spawnTick;

    /** Lifetime in ticks. */
    public final int lifetimeTicks;

    /** Per-bone gravity (blocks/tick²). Negative = downward. */
    public float gravity = -0.04F;

    /** Per-bone linear damping. <1 means velocity decays each tick. */
    public float linearDamping = 0.99F;

    /** Per-bone angular damping. */
    public float angularDamping = 0.97F;

    /** Bounce coefficient on hitting the ground (default: lightly bouncy). */
    public float groundBounce = -0.35F;

    /** Live visual scale multiplier — 1.0 = full size. Applied to the pivot
     *  offset and the bone's display matrix. */
    public float visualScale = 1.0F;

    /** Base scale multiplier — 1.0 = unscaled. */
    public float baseScale = 1.0F;

    /** Ticks of fade-out before the body dies. */
    public static final int FADE_OUT_TICKS = 20;

    /** Whether the first ground-impact sound has already been played. */
    public boolean playedFirstImpactSound;

    /* Per-bone impact-effect toggles. */

    public boolean enableImpactDust = true;
    public boolean enableImpactSound = true;
    public boolean enableSmokeTrail = true;
    public boolean enableCameraShake;
    public boolean enableBlockShatter;

    public int blockShatterCount = 6;

    /* Propagation to nearby bones. */

    /** Whether this body participates in propagation. */
    public boolean enablePropagation;

    /** Propagation radius in blocks. */
    public int propagationRadius = 5;

    /** Propagation speed. */
    public int propagationSpeed = 4;

    /** When true, blocks this bone touches are snapshotted via
     *  {@link BlockSnapshotRegistry} and set to air. */
    public boolean destroyBlocks;

    /** Whether the body has come to rest. */
    public boolean settled;

    /** Counter used while deciding whether the body has settled. */
    public int settledCounter;

    /** Ticks this body has been alive. */
    public int ticksAlive;

    /** Set when the body has despawned. Renderer skips dead bodies. */
    public boolean dead;

    /* Joint constraints relative to the parent bone. */

    /** Armature index of this bone's parent, or -1 if it's a root bone. */
    public int parentBoneIndex = -1;

    /** Bind-pose distance to the parent bone. */
    public float bindDistanceToParent;

    /** Joint stiffness. */
    public float jointStiffness;

    /** Per-bone slow-motion factor — 1.0 = normal. */
    public float slowMotion = 1.0F;

    /** Per-bone fractional tick counter for slow-motion gating. */
    public float tickAccumulator;

    /** When true the player is holding this fragment via gravity-gun grab. */
    public boolean gravityGunHeld;

    public BonePhysicsBody(IEntity actor, int boneIndex, String boneName, int spawnTick, int lifetimeTicks)
    {
        this.actor = new WeakReference<>(actor);
        this.boneIndex = boneIndex;
        this.boneName = boneName;
        this.spawnTick = spawnTick;
        this.lifetimeTicks = lifetimeTicks;
    }

    /**
     * Computes the display matrix for the current tick (no interpolation).
     *
     * <pre>
     *   pivot = rotation · (animatedPivot × visualScale)
     *   M = translate(position - actorNow - pivot)
     *     × rotate(rotation)
     *     × scale(visualScale)
     *     × initialBoneMatrix
     * </pre>
     */
    public Matrix4f computeOverrideMatrix(double actorNowWorldX, double actorNowWorldY, double actorNowWorldZ, Matrix4f out)
    {
        return this.computeOverrideMatrixInterpolated(actorNowWorldX, actorNowWorldY, actorNowWorldZ, 1F, out);
    }

    /* Reused scratch objects to avoid per-frame allocations. Not thread-safe. */
    private final Quaternionf scratchRot = new Quaternionf();
    private final Vector3f scratchPivot = new Vector3f();

    /**
     * Same as computeOverrideMatrix, but blends prev* toward the current state. tickDelta 0 gives
     * last tick and 1 gives this tick. Writes into and returns out.
     */
    public Matrix4f computeOverrideMatrixInterpolated(double actorNowWorldX, double actorNowWorldY, double actorNowWorldZ, float tickDelta, Matrix4f out)
    {
        // Example: prevPosition.x 10, position.x 12, tickDelta 0.25 gives interpX 10.5.
        float interpX = this.prevPosition.x + (this.position.x - this.prevPosition.x) * tickDelta;
        float interpY = this.prevPosition.y + (this.position.y - this.prevPosition.y) * tickDelta;
        float interpZ = this.prevPosition.z + (this.position.z - this.prevPosition.z) * tickDelta;

        this.scratchRot.set(this.prevRotation).slerp(this.rotation, tickDelta);

        // Animated pivot scaled by visualScale and rotated into the
        // interpolated orientation.
        this.scratchPivot.set(this.animatedPivot).mul(this.visualScale);
        this.scratchRot.transform(this.scratchPivot);

        Vector3f rotatedPivot = this.scratchPivot;
        Quaternionf interpRot = this.scratchRot;

        // JOML post-multiplies, so vertices get initialBoneMatrix first, then scale, rotation and
        // the translation last.
        out.identity();
        // Measured from the actor's current position, so the fragment stays fixed in the world
        // while the actor moves. Subtracting the rotated pivot makes the rotation turn about the
        // pivot.
        out.translate(
            (float) (interpX - actorNowWorldX) - rotatedPivot.x,
            (float) (interpY - actorNowWorldY) - rotatedPivot.y,
            (float) (interpZ - actorNowWorldZ) - rotatedPivot.z
        );
        out.rotate(interpRot);

        // Shrink this bone's visuals; skipped at full size.
        if (this.visualScale != 1F)
        {
            out.scale(this.visualScale);
        }

        out.mul(this.initialBoneMatrix);

        return out;
    }
}
