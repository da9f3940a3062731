/*
 * Caches the last finished pose so that a frame in which only rig controller values changed
 * recomputes just the bones that depend on them. begin compares the current input masks, frame and
 * controller values with the remembered ones. It then either restores the untouched bones and
 * returns the dirty set, or returns null for a full recompute. Either way it stages pending
 * inputs, which the following remember call commits together with the finished snapshot;
 * remember(null) drops everything.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJPoseSnapshot;
import braridor.bbs_mod.data.types.MapType;

/** Private cache for dependency-limited rig recomputation. */
final class RigIncrementalPose {
    private final MapType source;
    private BOBJArmature owner;
    private RigDependencyPlan plan;
    private final List<RigDependencyPlan.Property> keys = new ArrayList<>();
    private BOBJPoseSnapshot snapshot;
    private RigInputPose inputs;
    /**
     * Raw float bits of each controller value, in the same order as keys.
     */
    private int[] values;
    private int frame;
    private RigInputPose pendingInputs;
    private int[] pendingValues;
    private int pendingFrame;
    private int[] scratch;

    RigIncrementalPose(MapType source) {
        this.source = source;
    }

    /** Restores the last pose except for the bones affected by changed properties
     * and returns those, or null when the whole pose has to be recomputed. */
    BitSet begin(BOBJArmature armature, RigMechanik solver) {
        // Caching is off when the bbs.rig.fullGraph system property is set, the global pose cache
        // flag is off, or the solver reports the cache as unusable.
        if (Boolean.getBoolean("bbs.rig.fullGraph")
            || !BOBJArmature.ENABLE_POSE_CACHE || !solver.poseCacheSicher()
        ) {
            remember(null);
            return null;
        }
        // A different armature, or a plan dropped by remember(null), rebuilds the plan, the
        // scratch buffer of 28 ints per bone and the controller key list. remember must run before
        // plan is assigned, because it sets plan to null.
        if (owner != armature || plan == null) {
            remember(null);
            owner = armature;
            plan = new RigDependencyPlan(armature, source);
            scratch = new int[armature.orderedBones.size() * 28];
            keys.clear();
            for (String bone : solver.treiber.regler.knochen()) {
                for (String property : solver.treiber.regler.reglerVon(bone).keySet()) {
                    keys.add(new RigDependencyPlan.Property(bone, property));
                }
            }
        }

        int[] masks = solver.eingabeMasken(armature);
        // The frame and controller values are compared by raw bits, so any change counts,
        // including 0.0 against -0.0.
        int currentFrame = Float.floatToRawIntBits(solver.treiber.bild);
        int[] currentValues = new int[this.keys.size()];
        List<RigDependencyPlan.Property> changed = new ArrayList<>();
        for (int i = 0; i < this.keys.size(); i++) {
            RigDependencyPlan.Property key = this.keys.get(i);
            currentValues[i] = Float.floatToRawIntBits(
                solver.treiber.regler.wertVon(key.bone(), key.name(), 0.0F)
            );
            if (this.values != null && currentValues[i] != this.values[i]) {
                changed.add(key);
            }
        }
        boolean samePose = this.inputs != null
            && this.inputs.matches(armature, masks, this.scratch);
        // An unchanged pose reuses the remembered RigInputPose; otherwise a new one is staged for
        // remember.
        this.pendingInputs = samePose ? this.inputs : new RigInputPose(armature, masks);
        this.pendingValues = currentValues;
        this.pendingFrame = currentFrame;
        // A full recompute is also chosen when no property changed, since that path only handles
        // changed controller values.
        if (!samePose || this.snapshot == null || this.frame != currentFrame || changed.isEmpty()) {
            return null;
        }
        /* Bones that depend on the changed properties. */
        BitSet dirty = this.plan.affected(changed);
        // A dirty set covering every bone saves nothing, so the whole pose is recomputed instead.
        if (dirty == null || dirty.cardinality() >= armature.orderedBones.size()) {
            return null;
        }
        /* Bones outside the dirty set get their previous pose back. */
        this.snapshot.restoreExcept(armature, dirty);
        return dirty;
    }

    /** Stores a completed pose with the pending inputs; null clears the cache. */
    void remember(BOBJPoseSnapshot completed) {
        // Without staged inputs from begin the cache is cleared. Pending data is reset every time,
        // so a second remember without a new begin clears the cache.
        if (completed == null || this.pendingInputs == null) {
            this.snapshot = null;
            this.inputs = null;
            this.values = null;
            this.plan = null;
        } else {
            this.snapshot = completed;
            this.inputs = this.pendingInputs;
            this.values = this.pendingValues;
            this.frame = this.pendingFrame;
        }
        this.pendingInputs = null;
        this.pendingValues = null;
    }
}
