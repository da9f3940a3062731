package com.norraria.bbstools.fracture;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Action Editor clip that fractures an entity's model.
 */
public class ModelFractureActionClip extends ActionClip {
    /** Name of the model group(s) to fracture. */
    public final ValueString groupName = new ValueString("group_name", "");

    /** How the fracture is triggered: "manual", "on_collision" or "on_velocity_drop". */
    public final ValueString triggerMode = new ValueString("trigger_mode", "manual");

    /** Randomness applied to the initial impulse. */
    public final ValueFloat forceJitter = new ValueFloat("force_jitter", 0.4f, 0f, 2f);

    /** Whether to inherit the entity's velocity as the initial push. */
    public final ValueBoolean inheritVelocity = new ValueBoolean("inherit_velocity", true);

    /** Lifetime in ticks. */
    public final ValueInt lifetime = new ValueInt("lifetime", 10, 1, 120);

    /** Speed threshold used by the velocity drop trigger. */
    public final ValueFloat velocityDropThreshold = new ValueFloat("velocity_drop_threshold", 0.5f, 0.05f, 5f);

    /** Gravity applied to each piece's downward velocity. */
    public final ValueFloat gravity = new ValueFloat("gravity", 0.04f, 0f, 0.5f);

    /** Per-tick velocity multiplier (air resistance). 1.0 = no drag. */
    public final ValueFloat linearDamping = new ValueFloat("linear_damping", 0.99f, 0.5f, 1f);

    /** Per-tick angular velocity multiplier. Lower = pieces stop spinning faster. */
    public final ValueFloat angularDamping = new ValueFloat("angular_damping", 0.97f, 0.5f, 1f);

    /** Restitution when a piece hits the ground. 0 = stays put, 1 = perfect bounce. */
    public final ValueFloat groundBounce = new ValueFloat("ground_bounce", 0.35f, 0f, 1f);

    /** Random angular jitter applied to each piece for tumbling. */
    public final ValueFloat angularJitter = new ValueFloat("angular_jitter", 0.15f, 0f, 1f);

    /** Spawn dust particles when a piece hits the ground. */
    public final ValueBoolean enableImpactDust = new ValueBoolean("enable_impact_dust", true);

    /** Play a sound when a piece hits the ground. */
    public final ValueBoolean enableImpactSound = new ValueBoolean("enable_impact_sound", true);

    /** Per-piece smoke trail. */
    public final ValueBoolean enableSmokeTrail = new ValueBoolean("enable_smoke_trail", true);

    /** Impulse applied to the fractured pieces. */
    public final ValueFloat impulseX = new ValueFloat("impulse_x", 0f, -10f, 10f);
    /**
     * Y and Z share X's -10 to 10 range and zero default.
     */
    public final ValueFloat impulseY = new ValueFloat("impulse_y", 0f, -10f, 10f);
    public final ValueFloat impulseZ = new ValueFloat("impulse_z", 0f, -10f, 10f);

    /** Velocity multiplier. */
    public final ValueFloat velocityMultiplier = new ValueFloat("velocity_multiplier", 1f, 0f, 5f);

    /** Number of pieces; 1 = single piece. */
    public final ValueInt pieceCount = new ValueInt("piece_count", 1, 1, 30);

    /** Camera shake on impact. */
    public final ValueBoolean enableCameraShake = new ValueBoolean("enable_camera_shake", false);

    /** Spring-back force pulling separated pieces toward their joint. 0 = no springs. */
    public final ValueFloat jointStiffness = new ValueFloat("joint_stiffness", 0.0f, 0f, 1f);

    /** Time dilation factor. 1 = normal speed, 0.5 = half speed. */
    public final ValueFloat slowMotion = new ValueFloat("slow_motion", 1f, 0.05f, 3f);

    /** Enables block shatter effects. */
    public final ValueBoolean enableBlockShatter = new ValueBoolean("enable_block_shatter", false);

    /** Number of block shatter pieces. */
    public final ValueInt blockShatterCount = new ValueInt("block_shatter_count", 6, 0, 30);

    /** Enables propagation of the fracture. */
    public final ValueBoolean enablePropagation = new ValueBoolean("enable_propagation", false);

    /** Propagation radius in blocks. */
    public final ValueInt propagationRadius = new ValueInt("propagation_radius", 5, 1, 20);

    /** Propagation speed. */
    public final ValueInt propagationSpeed = new ValueInt("propagation_speed", 4, 1, 30);

    /** Whether to actually destroy blocks. */
    public final ValueBoolean destroyBlocks = new ValueBoolean("destroy_blocks", false);

    /**
     * These strings are the accepted triggerMode values. triggerMode's default repeats "manual" as
     * its own literal, so renaming this constant means changing that default as well.
     */
    public static final String TRIGGER_MANUAL = "manual";
    public static final String TRIGGER_ON_COLLISION = "on_collision";
    public static final String TRIGGER_ON_VELOCITY_DROP = "on_velocity_drop";

    public ModelFractureActionClip() {
        super();

        // Every value is registered here. A field left out of this list is not a child value of
        // the clip, even though it is declared above.
        this.add(this.groupName);
        this.add(this.triggerMode);
        this.add(this.forceJitter);
        this.add(this.inheritVelocity);
        this.add(this.lifetime);
        this.add(this.velocityDropThreshold);
        this.add(this.gravity);
        this.add(this.linearDamping);
        this.add(this.angularDamping);
        this.add(this.groundBounce);
        this.add(this.angularJitter);
        this.add(this.enableImpactDust);
        this.add(this.enableImpactSound);
        this.add(this.enableSmokeTrail);
        // All three impulse components are registered, so a zero impulse still has stored values.
        this.add(this.impulseX);
        this.add(this.impulseY);
        this.add(this.impulseZ);
        this.add(this.velocityMultiplier);
        this.add(this.pieceCount);
        this.add(this.enableCameraShake);
        this.add(this.jointStiffness);
        this.add(this.slowMotion);
        this.add(this.enableBlockShatter);
        this.add(this.blockShatterCount);
        this.add(this.enablePropagation);
        this.add(this.propagationRadius);
        this.add(this.propagationSpeed);
        this.add(this.destroyBlocks);
    }

    /**
     * Always true. This clip reports itself as client-side whatever its settings are.
     */
    @Override
    public boolean isClient() {
        return true;
    }

    /**
     * Returns a fresh instance with default values. It must stay this concrete type so a created
     * clip has the same registered values as this one.
     */
    @Override
    protected Clip create() {
        return new ModelFractureActionClip();
    }
}
