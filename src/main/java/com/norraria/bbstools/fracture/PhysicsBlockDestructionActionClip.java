package com.norraria.bbstools.fracture;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Physics block destruction timeline clip for the Actions Editor.
 *
 * Holds the destruction zone bounds, the impact point and the physics
 * settings of the destruction.
 */
public class PhysicsBlockDestructionActionClip extends ActionClip {

	// ─── Destruction zone bounds ───

	/**
	 * @desc Min corner X of destruction zone
	 */
	public final ValueInt minX = new ValueInt("min_x", 0, -30000000, 30000000);

	/**
	 * @desc Min corner Y of destruction zone
	 */
	public final ValueInt minY = new ValueInt("min_y", 0, -64, 320);

	/**
	 * @desc Min corner Z of destruction zone
	 */
	public final ValueInt minZ = new ValueInt("min_z", 0, -30000000, 30000000);

	/**
	 * @desc Max corner X of destruction zone
	 */
	public final ValueInt maxX = new ValueInt("max_x", 0, -30000000, 30000000);

	/**
	 * @desc Max corner Y of destruction zone
	 */
	public final ValueInt maxY = new ValueInt("max_y", 0, -64, 320);

	/**
	 * @desc Max corner Z of destruction zone
	 */
	public final ValueInt maxZ = new ValueInt("max_z", 0, -30000000, 30000000);

	// The impact point — the point blocks explode away from.
	/**
	 * @desc Impact point X (explosion center)
	 */
	public final ValueInt impactX = new ValueInt("impact_x", 0, -30000000, 30000000);

	/**
	 * @desc Impact point Y (explosion center)
	 */
	public final ValueInt impactY = new ValueInt("impact_y", 0, -64, 320);

	/**
	 * @desc Impact point Z (explosion center)
	 */
	public final ValueInt impactZ = new ValueInt("impact_z", 0, -30000000, 30000000);

	// ─── Physics ───

	/**
	 * @desc Scatter force multiplier — how hard blocks fly away from impact point (1.0 = normal)
	 */
	public final ValueFloat scatterForce = new ValueFloat("scatter_force", 1.0f, 0f, 10f);

	/**
	 * @desc Upward velocity bias
	 */
	public final ValueFloat upwardForce = new ValueFloat("upward_force", 0.0f, -5f, 10f);

	// Directional force applied to all chunks. Set force to 0 to disable.
	/**
	 * @desc Directional force X
	 */
	public final ValueFloat directionX = new ValueFloat("direction_x", 0.0f, -10f, 10f);

	/**
	 * @desc Directional force Y
	 */
	public final ValueFloat directionY = new ValueFloat("direction_y", 0.0f, -10f, 10f);

	/**
	 * @desc Directional force Z
	 */
	public final ValueFloat directionZ = new ValueFloat("direction_z", 0.0f, -10f, 10f);

	/**
	 * @desc Directional force magnitude — 0 = off, higher = harder push in the direction X/Y/Z
	 */
	public final ValueFloat directionForce = new ValueFloat("direction_force", 0.0f, 0f, 30f);

	/**
	 * @desc Random outward jitter — 0 = all blocks travel straight outward, higher = more chaotic scatter
	 */
	public final ValueFloat scatterJitter = new ValueFloat("scatter_jitter", 0.3f, 0f, 3f);

	/**
	 * @desc Gravity bias — 0 = none, positive = stronger gravity, negative = anti-gravity
	 */
	public final ValueFloat gravityBias = new ValueFloat("gravity_bias", 0.0f, -2f, 2f);

	// ─── Propagation & destroy ───

	/**
	 * @desc Destruction spread speed — how fast the destruction spreads from impact
	 */
	public final ValueInt propagationSpeed = new ValueInt("propagation_speed", 4, 1, 30);

	/**
	 * @desc Tick interval — every N ticks (1 = every tick)
	 */
	public final ValueInt tickInterval = new ValueInt("tick_interval", 1, 1, 40);

	/**
	 * @desc Maximum radius in blocks around impact to simulate
	 */
	public final ValueInt maxRadius = new ValueInt("max_radius", 30, 1, 100);

	/**
	 * @desc Chunks per block
	 */
	public final ValueInt chunksPerBlock = new ValueInt("chunks_per_block", 4, 1, 20);

	/**
	 * @desc Destroy real world blocks
	 */
	public final ValueBoolean destroyBlocks = new ValueBoolean("destroy_blocks", true);

	// ─── Replay name ───

	/**
	 * @desc Name of the impact replay
	 */
	public final ValueString impactReplayName = new ValueString("impact_replay_name", "");

	/**
	 * @desc Show in-world wireframe borders for the destruction zone + impact point
	 */
	public final ValueBoolean showWireframe = new ValueBoolean("show_wireframe", false);

	// ─── Destruction mode ───
	// Controls how chunks are scheduled to spawn over time.
	public static final String MODE_RADIAL = "radial";
	/**
	 * Accepted destructionMode values. The default is MODE_RADIAL.
	 */
	public static final String MODE_DIRECTIONAL = "directional";
	public static final String MODE_TOP_DOWN = "top_down";
	public static final String MODE_BOTTOM_UP = "bottom_up";
	public static final String MODE_INSTANT = "instant";
	public static final String MODE_RANDOM = "random";

	/**
	 * @desc Destruction pattern — radial, directional, top-down, bottom-up, instant or random
	 */
	public final ValueString destructionMode = new ValueString("destruction_mode", MODE_RADIAL);

	// ─── Per-block behaviour ───
	public static final String BLOCK_MODE_DEFAULT = "default";
	/**
	 * Accepted blockMode values. The default is BLOCK_MODE_DEFAULT.
	 */
	public static final String BLOCK_MODE_BLOCKY = "blocky";
	public static final String BLOCK_MODE_FRACTURED = "fractured";
	public static final String BLOCK_MODE_FRACTURED_VOXEL = "fractured_voxel";
	public static final String BLOCK_MODE_PARTICLES = "particles";

	/**
	 * @desc Block destruction style — default, blocky, fractured, fractured voxels or particles
	 */
	public final ValueString blockMode = new ValueString("block_mode", BLOCK_MODE_DEFAULT);

	/**
	 * @desc Physics-chunk size multiplier (1.0 = normal)
	 */
	public final ValueFloat physicsScale = new ValueFloat("physics_scale", 1.0f, 0.1f, 5.0f);

	/**
	 * @desc How long spawned debris can live, in ticks. 20 ticks = 1 sec.
	 */
	public final ValueInt debrisLifetime = new ValueInt("debris_lifetime", 200, 20, 1200);

	/**
	 * @desc When ON, debris pieces do not collide with each other
	 */
	public final ValueBoolean noInterCollision = new ValueBoolean("no_inter_collision", false);

	public PhysicsBlockDestructionActionClip() {
		super();
		// Each corner value is limited only to its own range. Nothing here keeps min at or below
		// max on any axis. With all defaults, both corners are the same point.
		this.add(this.minX);
		// Y values, including impactY, are limited to -64 to 320, the vanilla overworld build
		// height. X and Z values are limited to plus or minus 30,000,000, the vanilla world limit.
		this.add(this.minY);
		this.add(this.minZ);
		this.add(this.maxX);
		this.add(this.maxY);
		this.add(this.maxZ);
		// The impact point is a separate set of values. Nothing here requires it to lie inside the
		// zone bounds.
		this.add(this.impactX);
		this.add(this.impactY);
		this.add(this.impactZ);
		this.add(this.scatterForce);
		this.add(this.upwardForce);
		this.add(this.directionX);
		this.add(this.directionY);
		this.add(this.directionZ);
		// The direction components and their magnitude are separate values. With the default force
		// of 0, the X/Y/Z direction has no effect.
		this.add(this.directionForce);
		this.add(this.scatterJitter);
		this.add(this.gravityBias);
		this.add(this.propagationSpeed);
		this.add(this.maxRadius);
		this.add(this.chunksPerBlock);
		this.add(this.destroyBlocks);
		this.add(this.impactReplayName);
		// tickInterval is registered after impactReplayName, not in its declared position. The
		// order here is the registration order, not the field order.
		this.add(this.tickInterval);
		this.add(this.showWireframe);
		this.add(this.destructionMode);
		this.add(this.blockMode);
		this.add(this.physicsScale);
		// Debris lifetime runs from 20 to 1200 ticks. At 20 ticks per second that is 1 to 60
		// seconds, and the default of 200 is 10 seconds.
		this.add(this.debrisLifetime);
		this.add(this.noInterCollision);
	}

	@Override
	public boolean isClient() {
		// Always true. This clip reports itself as client-side whatever its settings are.
		return true;
	}

	@Override
	protected Clip create() {
		// Returns a fresh instance with default values. It must stay this concrete type so a
		// created clip has the same registered values.
		return new PhysicsBlockDestructionActionClip();
	}
}
