/*
 * Lets the player grab a physics body under the crosshair while a key is held, keep it floating at
 * an adjustable distance in front of the eyes every client tick, and launch it along the look
 * direction on release. There are two kinds of target. Bone bodies come from BonePhysicsSimulator
 * snapshots and are changed through their fields directly. Ragdoll bodies come from
 * PhysicsRagdollRegistry and are reached only through reflection on getTransformation, kinematic
 * and btBodies. All state is static: tryPick fills either held or the heldRagdoll pair, and the
 * throw methods or clear empty them. isHolding and getHoverInfo give the HUD read-only access to
 * the same state and the same ray test.
 */
package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.client.keybinds.BBSKeyCategories;
import com.norraria.bbstools.client.ragdoll.ActorRagdollProxy;
import com.norraria.bbstools.client.ragdoll.PhysicsRagdollRegistry;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Map;

import braridor.bbs_mod.forms.entities.IEntity;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gravity-gun approximation. Press + hold (default key G) to pick up the
 * bone closest to the crosshair; release to throw it with velocity along
 * the camera's look direction. While held, the bone tracks a target
 * position in front of the player (4m by default).
 */
public final class GravityGunHandler
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/gravity-gun");

    /**
     * Largest ray parameter t, measured along the look vector from the eye, at which a body can
     * still be picked or hovered.
     */
    private static final float PICK_RANGE = 16.0f;
    /**
     * Scales the look vector into throw velocity; a look of (0, 0, 1) gives a velocity of (0, 0,
     * 2.5).
     */
    private static final float THROW_SPEED = 2.5f;
    /**
     * Hold distance restored on every successful pick, so wheel adjustments do not carry over to
     * the next grab.
     */
    private static final float DEFAULT_holdDistance = 4.0f;
    /**
     * Lower and upper clamp for hold distance after a wheel adjustment in tick.
     */
    private static final float MIN_holdDistance = 1.5f;
    private static final float MAX_holdDistance = 16.0f;

    /**
     * Assigned in register; tick dereferences it, so register must run before the first tick
     * event.
     */
    private static KeyMapping keyGrab;
    /**
     * Held bone body. tryPick runs only when both held and heldRagdollBody are null and sets at
     * most one of them, so the two are never set together.
     */
    private static BonePhysicsBody held;
    private static Object heldRagdoll;       // ragdoll owning the held body
    private static Object heldRagdollBody;   // held body within that ragdoll
    /**
     * Ragdoll's kinematic value read at grab time; throwHeldRagdoll and clear write it back.
     */
    private static boolean savedKinematic;
    /**
     * Key state from the previous tick, used to detect press and release edges.
     */
    private static boolean wasPressed;
    private static float holdDistance = DEFAULT_holdDistance;
    /**
     * Hotbar slot seen on the previous tick of holding a bone; -1 means none yet, so the first
     * held tick only records the slot and never counts as a scroll.
     */
    private static int lastObservedSlot = -1;

    private GravityGunHandler() {}

    public static void register()
    {
        // Registers the binding with Fabric under the fracture key category, using key code 71 as
        // its default.
        keyGrab = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.bbstools.gravity_grab",
            InputConstants.Type.KEYSYM,
            71,
            BBSKeyCategories.FRACTURE
        ));
        // tick runs once at the end of every client tick for the rest of the session.
        ClientTickEvents.END_CLIENT_TICK.register(GravityGunHandler::tick);
        LOG.info("Gravity-gun handler registered (default key: G)");
    }

    /**
     * Order per tick: pick on the press edge, release on the release edge, then either steer a
     * held ragdoll body or steer a held bone and read the wheel.
     */
    private static void tick(Minecraft client)
    {
        // Returns before wasPressed is updated, so the edge state pauses while no player or level
        // exists.
        if (client == null || client.player == null || client.level == null) return;
        boolean nowPressed = keyGrab.isDown();

        // Press edge only; holding the key down never triggers a second pick.
        if (nowPressed && !wasPressed && held == null && heldRagdollBody == null) tryPick(client);
        // Release edge; at most one of the two branches has something to throw.
        if (!nowPressed && wasPressed) {
            if (held != null)              throwHeld(client);
            if (heldRagdollBody != null)   throwHeldRagdoll(client);
        }

        // Ragdoll routing — delegate each tick and skip the BonePhysicsBody path.
        if (nowPressed && heldRagdollBody != null) {
            applyHoldPositionRagdoll(client);
            // wasPressed must be stored before this early return, or the next tick would see the
            // same press edge again.
            wasPressed = nowPressed;
            return;
        }

        if (nowPressed && held != null)
        {
            // A body marked dead is dropped without a throw; because picking needs a new press
            // edge, nothing is grabbed until the key is pressed again.
            if (held.dead) { held = null; }
            else
            {
                // Mouse-wheel adjusts hold distance instead of the hotbar slot.
                // A scroll is detected by inventory-slot delta and the slot is
                // immediately re-pinned back to where it was.
                int curSlot = client.player.getInventory().getSelectedSlot();
                if (lastObservedSlot >= 0 && curSlot != lastObservedSlot)
                {
                    // Slot change since the last tick is taken as wheel steps.
                    int delta = curSlot - lastObservedSlot;
                    // Wheel wrap heuristic — a delta of more than 4 in either
                    // direction within a single tick is most likely a wrap.
                    if (delta > 4)  delta -= 9;
                    // The hotbar has 9 slots, so a jump from 8 to 0 gives delta -8, which becomes
                    // +1; a jump from 0 to 8 gives 8, which becomes -1.
                    if (delta < -4) delta += 9;
                    // Each slot step → ±0.6 m.
                    holdDistance += delta * 0.6f;
                    if (holdDistance < MIN_holdDistance) holdDistance = MIN_holdDistance;
                    if (holdDistance > MAX_holdDistance) holdDistance = MAX_holdDistance;
                    // Snap the slot back to whatever it was before the scroll.
                    client.player.getInventory().setSelectedSlot(lastObservedSlot);
                    curSlot = lastObservedSlot;
                }
                lastObservedSlot = curSlot;

                applyHoldPosition(client);
            }
        }
        else
        {
            // Any tick without a held bone forgets the slot, so a later grab starts fresh.
            lastObservedSlot = -1;
        }
        wasPressed = nowPressed;
    }

    /**
     * Finds the nearest hit among bone bodies and ragdoll bodies together, then grabs it.
     */
    private static void tryPick(Minecraft client)
    {
        // The ray starts at the player's eye height, not the feet.
        Vector3f camPos = new Vector3f(
            (float) client.player.getX(),
            (float) (client.player.getY() + client.player.getEyeHeight()),
            (float) client.player.getZ()
        );
        Vector3f look = lookDir(client);

        BonePhysicsBody best = null;
        // bestDist is shared by both loops, so a ragdoll body must be strictly closer than the
        // best bone to replace it.
        float bestDist = Float.MAX_VALUE;
        Map<IEntity, List<BonePhysicsBody>> snapshot = BonePhysicsSimulator.snapshotBodies();
        for (List<BonePhysicsBody> bodies : snapshot.values())
        {
            for (BonePhysicsBody b : bodies)
            {
                if (b.dead) continue;
                float t = rayAabbDist(camPos, look, b);
                // A negative t means the ray missed or the box lies wholly behind the eye.
                if (t < 0) continue;
                if (t > PICK_RANGE) continue;
                if (t < bestDist) { bestDist = t; best = b; }
            }
        }

        // Also test ragdoll bodies so the gravity gun can grab those. Ray-AABB
        // uses the body's transformation matrix translation and a fixed
        // half-extent of 0.5.
        Object bestRagdoll = null;
        Object bestRagdollBody = null;
        for (Object ragdoll : PhysicsRagdollRegistry.snapshot())
        {
            if (ragdoll == null) continue;
            List<?> bodies = ActorRagdollProxy.getRagdollBodies(ragdoll);
            for (Object body : bodies)
            {
                if (body == null) continue;
                float t = rayAabbDistRagdollBody(camPos, look, body);
                if (t < 0) continue;
                if (t > PICK_RANGE) continue;
                if (t < bestDist)
                {
                    bestDist = t;
                    // Clearing best keeps only one kind of target chosen; ties stay with whichever
                    // body was found first.
                    best = null;
                    bestRagdoll = ragdoll;
                    bestRagdollBody = body;
                }
            }
        }

        if (best != null)
        {
            held = best;
            // Zero out velocity so the bone doesn't keep drifting.
            held.linearVelocity.zero();
            held.angularVelocity.zero();
            holdDistance = DEFAULT_holdDistance;
            LOG.debug("[gravity-gun] grabbed bone '{}' at distance {}", held.boneName, bestDist);
        }
        else if (bestRagdollBody != null)
        {
            heldRagdoll = bestRagdoll;
            heldRagdollBody = bestRagdollBody;
            holdDistance = DEFAULT_holdDistance;
            // Save the ragdoll's kinematic flag and switch to kinematic so the
            // solver leaves the body alone while we move it. The field is
            // touched via reflection.
            try
            {
                // getField finds public fields only. If the field is missing or the access throws,
                // the body is still held, the kinematic flag is left as it was, and savedKinematic
                // keeps its earlier value.
                java.lang.reflect.Field f =
                    heldRagdoll.getClass().getField("kinematic");
                savedKinematic = f.getBoolean(heldRagdoll);
                f.setBoolean(heldRagdoll, true);
            }
            catch (Throwable t)
            {
                LOG.debug("[gravity-gun] couldn't set kinematic flag: {}", t.toString());
            }
            LOG.debug("[gravity-gun] grabbed ragdoll body at distance {}", bestDist);
        }
    }

    /** Ray-vs-AABB for opaque ragdoll bodies, centred on the body's transformation translation. */
    private static float rayAabbDistRagdollBody(Vector3f origin, Vector3f dir, Object body)
    {
        // The body's position is the translation column (m30, m31, m32) of the Matrix4d from
        // getTransformation. Any other return type or any reflective failure yields -1, which
        // callers treat as a miss.
        try
        {
            java.lang.reflect.Method getTrans = body.getClass().getMethod("getTransformation");
            Object m = getTrans.invoke(body);
            if (!(m instanceof org.joml.Matrix4d matrix)) return -1.0f;
            float bx = (float) matrix.m30();
            float by = (float) matrix.m31();
            float bz = (float) matrix.m32();
            // Fixed half extent, so every ragdoll body is tested as a 1 x 1 x 1 cube.
            float h = 0.5f;
            return rayAabbDistCenter(origin, dir, bx, by, bz, h, h, h);
        }
        catch (Throwable t) { return -1.0f; }
    }

    /** Shared impl of ray-AABB with boolean-less return (returns -1 on miss). */
    private static float rayAabbDistCenter(
        Vector3f origin, Vector3f dir,
        float cx, float cy, float cz, float hx, float hy, float hz)
    {
        // Slab test. Origin (0,0,0), dir (0,0,1) and a box at (0,0,5) with half extent 0.5 give x
        // and y slabs of -inf..+inf and a z slab of 4.5..5.5, so tmin is 4.5 and tmax is 5.5,
        // returning 4.5.
        float minX = cx - hx, maxX = cx + hx;
        float minY = cy - hy, maxY = cy + hy;
        float minZ = cz - hz, maxZ = cz + hz;
        // A zero component becomes an infinite inverse, so that axis never narrows the interval
        // while the origin lies inside its slab.
        float invX = dir.x != 0 ? 1f / dir.x : Float.POSITIVE_INFINITY;
        float invY = dir.y != 0 ? 1f / dir.y : Float.POSITIVE_INFINITY;
        float invZ = dir.z != 0 ? 1f / dir.z : Float.POSITIVE_INFINITY;
        float tx1 = (minX - origin.x) * invX, tx2 = (maxX - origin.x) * invX;
        float ty1 = (minY - origin.y) * invY, ty2 = (maxY - origin.y) * invY;
        float tz1 = (minZ - origin.z) * invZ, tz2 = (maxZ - origin.z) * invZ;
        float tmin = Math.max(Math.max(Math.min(tx1, tx2), Math.min(ty1, ty2)), Math.min(tz1, tz2));
        float tmax = Math.min(Math.min(Math.max(tx1, tx2), Math.max(ty1, ty2)), Math.max(tz1, tz2));
        // A miss occurs when the box is entirely behind the origin (tmax < 0) or the slab
        // intervals do not overlap.
        if (tmax < 0 || tmin > tmax) return -1f;
        // If the eye is inside the box, tmin is negative and the distance is reported as 0.
        return Math.max(0f, tmin);
    }

    /**
     * Writes the target point straight into the translation of the matrix that getTransformation
     * returns; ragdoll bodies get the vertical bob but no sway or rotation drift.
     */
    private static void applyHoldPositionRagdoll(Minecraft client)
    {
        if (heldRagdollBody == null) return;
        Vector3f camPos = new Vector3f(
            (float) client.player.getX(),
            (float) (client.player.getY() + client.player.getEyeHeight()),
            (float) client.player.getZ());
        Vector3f look = lookDir(client);
        // Wall-clock seconds, so the bob runs on a 2π/2.4 ≈ 2.6 s period with ±0.04 amplitude,
        // independent of tick rate.
        double t = System.nanoTime() * 1e-9;
        float bobY = (float) (Math.sin(t * 2.4) * 0.04);
        double targetX = camPos.x + look.x * holdDistance;
        double targetY = camPos.y + look.y * holdDistance + bobY;
        double targetZ = camPos.z + look.z * holdDistance;
        try
        {
            java.lang.reflect.Method getTrans = heldRagdollBody.getClass().getMethod("getTransformation");
            Object transformed = getTrans.invoke(heldRagdollBody);
            if (transformed instanceof org.joml.Matrix4d matrix)
            {
                matrix.m30(targetX);
                matrix.m31(targetY);
                matrix.m32(targetZ);
            }
        }
        catch (Throwable e) { LOG.debug("[gravity-gun] applyHoldPositionRagdoll failed: {}", e.toString()); }
    }

    private static void throwHeldRagdoll(Minecraft client)
    {
        if (heldRagdoll != null && heldRagdollBody != null)
        {
            // Restore kinematic flag.
            try
            {
                java.lang.reflect.Field f =
                    heldRagdoll.getClass().getField("kinematic");
                // Restored first, before the velocity attempt, so even a failed throw gives the
                // ragdoll its flag back.
                f.setBoolean(heldRagdoll, savedKinematic);
            }
            catch (Throwable ignored) {}
            // Best-effort velocity impulse along camera-look. Find the body's
            // index in the ragdoll's getRagdollBodies() list, then set the
            // velocity on the matching rigid body via reflection.
            try
            {
                Vector3f look = lookDir(client);
                int idx = -1;
                List<?> bodies = ActorRagdollProxy.getRagdollBodies(heldRagdoll);
                for (int i = 0; i < bodies.size(); i++)
                {
                    // Compares by reference; the index found is then used to pick the matching
                    // entry in btBodies.
                    if (bodies.get(i) == heldRagdollBody) { idx = i; break; }
                }
                if (idx >= 0)
                {
                    // Rigid bodies are read from the ragdoll's public btBodies field.
                    java.lang.reflect.Field btBodiesField =
                        heldRagdoll.getClass().getField("btBodies");
                    Object btList = btBodiesField.get(heldRagdoll);
                    // An index beyond the btBodies list size, or a non-list value, skips the
                    // impulse without error.
                    if (btList instanceof List<?> list && idx < list.size())
                    {
                        Object rigid = list.get(idx);
                        if (rigid != null)
                        {
                            // Try the velocity setter names in order.
                            String[] setterNames = {"setLinearVelocity", "setVelocity"};
                            for (String setterName : setterNames)
                            {
                                try
                                {
                                    java.lang.reflect.Method setter =
                                        rigid.getClass().getMethod(setterName, float.class, float.class, float.class);
                                    setter.invoke(rigid,
                                        look.x * THROW_SPEED,
                                        look.y * THROW_SPEED,
                                        look.z * THROW_SPEED);
                                    break;
                                }
                                catch (NoSuchMethodException ignored) { /* try next */ }
                            }
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                LOG.debug("[gravity-gun] throw velocity set failed: {}", e.toString());
            }
            LOG.debug("[gravity-gun] released ragdoll body");
            // Both references are cleared whether or not the impulse was applied.
            heldRagdoll = null;
            heldRagdollBody = null;
        }
    }

    /**
     * Pins the held bone to the target point each tick and adds small sway and spin.
     */
    private static void applyHoldPosition(Minecraft client)
    {
        Vector3f camPos = new Vector3f(
            (float) client.player.getX(),
            (float) (client.player.getY() + client.player.getEyeHeight()),
            (float) client.player.getZ()
        );
        Vector3f look = lookDir(client);

        // Subtle position + rotation wobble so held bones feel alive instead
        // of clamped. All offsets are small.
        double t = System.nanoTime() * 1e-9;
        float bobY  = (float) (Math.sin(t * 2.4) * 0.04);   // ±4 cm vertical
        // Horizontal sway of ±0.025 m on x and z, with different frequencies and phases so the
        // motion does not repeat as a simple circle.
        float swayX = (float) (Math.sin(t * 1.7 + 0.6) * 0.025);
        float swayZ = (float) (Math.cos(t * 1.9 + 1.1) * 0.025);

        // The old pose is copied into the prev fields before overwriting, so each prev/current
        // pair spans exactly this tick's move.
        held.prevPosition.set(held.position);
        held.position.set(
            camPos.x + look.x * holdDistance + swayX,
            camPos.y + look.y * holdDistance + bobY,
            camPos.z + look.z * holdDistance + swayZ
        );
        held.prevRotation.set(held.rotation);
        // Small per-tick rotational drift.
        org.joml.Quaternionf drift = new org.joml.Quaternionf()
            .rotateXYZ(0.002f, 0.005f, 0.001f);
        // premul applies the drift as drift × rotation; the drift builds up every tick, and
        // normalize removes the float error from repeated products.
        held.rotation.premul(drift);
        held.rotation.normalize();
        held.linearVelocity.zero();
        // Set again every tick while held; throwHeld and clear reset it to false.
        held.gravityGunHeld = true;
    }

    private static void throwHeld(Minecraft client)
    {
        Vector3f look = lookDir(client);
        // Replaces any velocity with the throw vector. A look of (0, -1, 0) throws straight down
        // at 2.5.
        held.linearVelocity.set(
            look.x * THROW_SPEED,
            look.y * THROW_SPEED,
            look.z * THROW_SPEED
        );
        held.gravityGunHeld = false;
        LOG.debug("[gravity-gun] released bone '{}' with velocity ({}, {}, {})",
            held.boneName, held.linearVelocity.x, held.linearVelocity.y, held.linearVelocity.z);
        held = null;
    }

    /**
     * Copies the player's look vector into float components for the ray and hold math.
     */
    private static Vector3f lookDir(Minecraft client)
    {
        Vec3 v = client.player.getLookAngle();
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    /**
     * Same slab test as rayAabbDistCenter, but the box comes from the bone's own position and
     * halfExtents.
     */
    private static float rayAabbDist(Vector3f origin, Vector3f dir, BonePhysicsBody b)
    {
        float minX = b.position.x - b.halfExtents.x;
        float minY = b.position.y - b.halfExtents.y;
        float minZ = b.position.z - b.halfExtents.z;
        float maxX = b.position.x + b.halfExtents.x;
        float maxY = b.position.y + b.halfExtents.y;
        float maxZ = b.position.z + b.halfExtents.z;

        float invX = dir.x != 0 ? 1f / dir.x : Float.POSITIVE_INFINITY;
        float invY = dir.y != 0 ? 1f / dir.y : Float.POSITIVE_INFINITY;
        float invZ = dir.z != 0 ? 1f / dir.z : Float.POSITIVE_INFINITY;

        float tx1 = (minX - origin.x) * invX, tx2 = (maxX - origin.x) * invX;
        float ty1 = (minY - origin.y) * invY, ty2 = (maxY - origin.y) * invY;
        float tz1 = (minZ - origin.z) * invZ, tz2 = (maxZ - origin.z) * invZ;

        float tmin = Math.max(Math.max(Math.min(tx1, tx2), Math.min(ty1, ty2)), Math.min(tz1, tz2));
        float tmax = Math.min(Math.min(Math.max(tx1, tx2), Math.max(ty1, ty2)), Math.max(tz1, tz2));

        if (tmax < 0 || tmin > tmax) return -1f;
        return Math.max(0f, tmin);
    }

    /**
     * Drops any held body without a throw and restores a held ragdoll's kinematic flag. Resetting
     * wasPressed means a key still down on the next tick counts as a fresh press.
     */
    public static void clear()
    {
        if (held != null) { held.gravityGunHeld = false; held = null; }
        if (heldRagdoll != null)
        {
            try
            {
                java.lang.reflect.Field f = heldRagdoll.getClass().getField("kinematic");
                f.setBoolean(heldRagdoll, savedKinematic);
            }
            catch (Throwable ignored) {}
            heldRagdoll = null;
            heldRagdollBody = null;
        }
        wasPressed = false;
    }

    /** True when the player is currently holding a bone (BonePhysicsBody
     *  OR ragdoll body). Used by the HUD widget for gravity-gun mode detection. */
    public static boolean isHolding()
    {
        // True when either kind of body is held; the HUD uses it to choose the holding prompt over
        // the hover probe.
        return held != null || heldRagdollBody != null;
    }

    /**
     * Result of a crosshair hover probe — the bone name (or "ragdoll" if we
     * hit a ragdoll body) plus the ray distance. Returned by
     * {@link #getHoverInfo} so the HUD can render a "G · grab '<bone>'"
     * prompt.
     */
    public static final class HoverInfo
    {
        /**
         * Either the hovered bone's boneName or the literal "ragdoll".
         */
        public final String boneName;
        public final float distance;
        public HoverInfo(String boneName, float distance)
        {
            this.boneName = boneName;
            this.distance = distance;
        }
    }

    /** Probe the crosshair for the closest hoverable bone/ragdoll. Returns
     *  null when nothing's in range. Uses the same body snapshots as
     *  tryPick. */
    public static synchronized HoverInfo getHoverInfo()
    {
        // Repeats tryPick's search without grabbing anything, so it changes no handler state.
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || client.level == null) return null;
        Vector3f camPos = new Vector3f(
            (float) client.player.getX(),
            (float) (client.player.getY() + client.player.getEyeHeight()),
            (float) client.player.getZ());
        Vector3f look = lookDir(client);

        BonePhysicsBody best = null;
        String bestRagdollLabel = null;
        float bestDist = Float.MAX_VALUE;

        // Individual bone bodies (this is the same snapshot tryPick uses).
        Map<IEntity, List<BonePhysicsBody>> snapshot = BonePhysicsSimulator.snapshotBodies();
        for (List<BonePhysicsBody> bodies : snapshot.values())
        {
            for (BonePhysicsBody b : bodies)
            {
                if (b.dead) continue;
                float t = rayAabbDist(camPos, look, b);
                if (t < 0) continue;
                if (t > PICK_RANGE) continue;
                if (t < bestDist)
                {
                    bestDist = t;
                    best = b;
                    // Keeps the label and best exclusive, so only the nearest hit's kind is
                    // reported.
                    bestRagdollLabel = null;
                }
            }
        }

        // Ragdoll bodies.
        for (Object ragdoll : PhysicsRagdollRegistry.snapshot())
        {
            if (ragdoll == null) continue;
            List<?> bodies = ActorRagdollProxy.getRagdollBodies(ragdoll);
            for (Object body : bodies)
            {
                if (body == null) continue;
                float t = rayAabbDistRagdollBody(camPos, look, body);
                if (t < 0) continue;
                if (t > PICK_RANGE) continue;
                if (t < bestDist)
                {
                    bestDist = t;
                    best = null;
                    bestRagdollLabel = "ragdoll";
                }
            }
        }

        // A bone hit is returned with its own name; a ragdoll hit reports only the generic label
        // with its distance.
        if (best != null) return new HoverInfo(best.boneName, bestDist);
        if (bestRagdollLabel != null) return new HoverInfo(bestRagdollLabel, bestDist);
        return null;
    }
}
