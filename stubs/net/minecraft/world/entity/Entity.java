// Stand-in for the game's entity (host; not rebuilt).
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Imitates the game's entity with plain fields for position, rotation, motion, flags and name, a
 * per-tick mover that lands on non-air blocks, and a removal that notifies the level callback only
 * once.
 */
public abstract class Entity
{
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    /** Speed lost per tick when falling, in blocks per tick. */
    protected static final double GRAVITY = 0.08;
    /** Velocity kept per tick in the air. */
    protected static final double DRAG = 0.98;

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    private RemovalReason removalReason;

    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;

    /** Set when the velocity changed on the server and should be sent to clients. */
    public boolean hurtMarked;
    public int tickCount;

    private Component customName;
    private boolean silent;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private EntityDimensions dimensions;

    public Entity(EntityType<?> type, Level level)
    {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
    }

    public EntityType<?> getType()
    {
        return this.type;
    }

    public int getId()
    {
        return this.id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public UUID getUUID()
    {
        return this.uuid;
    }

    public void setUUID(UUID uuid)
    {
        this.uuid = uuid;
    }

    public Level level()
    {
        return this.level;
    }

    public void setLevel(Level level)
    {
        this.level = level;
    }

    public void setLevelCallback(EntityInLevelCallback callback)
    {
        this.levelCallback = callback;
    }

    /* Position and rotation */

    public double getX()
    {
        return this.x;
    }

    public double getY()
    {
        return this.y;
    }

    public double getZ()
    {
        return this.z;
    }

    public Vec3 position()
    {
        return new Vec3(this.x, this.y, this.z);
    }

    public BlockPos blockPosition()
    {
        return BlockPos.containing(this.x, this.y, this.z);
    }

    public void setPos(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos)
    {
        this.setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity with the given rotation; the previous position is reset to it as well. */
    /** Turns by the mouse's movement: the yaw by the first amount, the pitch (within -90..90) by the second. */
    public void turn(double yRot, double xRot)
    {
        // The amounts are added unscaled here, whereas the game's entity first scales mouse
        // movement by 0.15 before turning.
        this.setYRot(this.yRot + (float) yRot);
        this.setXRot(Math.max(-90F, Math.min(90F, this.xRot + (float) xRot)));
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot)
    {
        this.setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.setYRot(yRot);
        this.setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void teleportTo(double x, double y, double z)
    {
        this.snapTo(x, y, z, this.yRot, this.xRot);
    }

    /**
     * Moves the entity to the level and position; axes in the set are added to the current values.
     * Returns false when the entity has been removed.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera)
    {
        if (this.isRemoved())
        {
            return false;
        }

        double nx = relatives.contains(Relative.X) ? this.x + x : x;
        double ny = relatives.contains(Relative.Y) ? this.y + y : y;
        double nz = relatives.contains(Relative.Z) ? this.z + z : z;
        float nyRot = relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        float nxRot = relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;

        // Across levels this stub moves the same object, whereas the game copies a non-player
        // entity into a new one in the target level and removes the old one.
        if (level != this.level)
        {
            this.levelCallback.onRemove(RemovalReason.CHANGED_DIMENSION);
            this.levelCallback = EntityInLevelCallback.NULL;
            this.level = level;
            this.snapTo(nx, ny, nz, nyRot, nxRot);
            level.addFreshEntity(this);
        }
        else
        {
            this.snapTo(nx, ny, nz, nyRot, nxRot);
        }

        return true;
    }

    public float getYRot()
    {
        return this.yRot;
    }

    public void setYRot(float yRot)
    {
        this.yRot = yRot;
    }

    public float getXRot()
    {
        return this.xRot;
    }

    public void setXRot(float xRot)
    {
        this.xRot = xRot;
    }

    public float getYHeadRot()
    {
        return this.yRot;
    }

    public void setYHeadRot(float yHeadRot)
    {}

    public void setYBodyRot(float yBodyRot)
    {}

    /** (pitch, yaw) in degrees. */
    public Vec2 getRotationVector()
    {
        return new Vec2(this.xRot, this.yRot);
    }

    /** The unit look direction; yaw 0 and pitch 0 face +z, positive pitch looks down. */
    public Vec3 getViewVector(float partialTick)
    {
        // partialTick is ignored here, whereas the game's entity interpolates the rotation by it.
        double pitch = Math.toRadians(this.xRot);
        double yaw = Math.toRadians(-this.yRot);
        double horizontal = Math.cos(pitch);

        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public Vec3 getLookAngle()
    {
        return this.getViewVector(1.0F);
    }

    /* Size */

    public Pose getPose()
    {
        // The pose comes from the shift flag alone here, whereas the game's entity stores a pose
        // of its own that setPose changes.
        return this.shiftKeyDown ? Pose.CROUCHING : Pose.STANDING;
    }

    public EntityDimensions getDimensions(Pose pose)
    {
        return this.type.getDimensions();
    }

    /** The deepest drop, in blocks, the entity takes on its way without harm. */
    public int getMaxFallDistance()
    {
        return 3;
    }

    public void refreshDimensions()
    {
        this.dimensions = this.getDimensions(this.getPose());
    }

    public float getEyeHeight()
    {
        return this.dimensions.eyeHeight();
    }

    public double getEyeY()
    {
        return this.y + this.getEyeHeight();
    }

    public AABB getBoundingBox()
    {
        return this.dimensions.makeBoundingBox(this.x, this.y, this.z);
    }

    /* Motion */

    public Vec3 getDeltaMovement()
    {
        return this.deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement)
    {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z)
    {
        this.setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround()
    {
        return this.onGround;
    }

    public void setOnGround(boolean onGround)
    {
        this.onGround = onGround;
    }

    /** The current position and rotation become the previous ones. */
    public void setOldPosAndRot()
    {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.yRotO = this.yRot;
        this.xRotO = this.xRot;
    }

    /** One game tick: counts the tick and moves the entity. */
    public void tick()
    {
        // Unlike the game's entity, whose base tick leaves movement to subclasses, this tick moves
        // every entity and applies gravity.
        this.setOldPosAndRot();
        this.tickCount++;
        this.applyMotion();
    }

    /**
     * Moves by the velocity, landing on top of a solid block when falling into one, then applies
     * gravity (unless NoGravity) and air drag.
     */
    protected void applyMotion()
    {
        Vec3 v = this.deltaMovement;
        double nx = this.x + v.x;
        double ny = this.y + v.y;
        double nz = this.z + v.z;
        boolean landed = false;

        if (v.y <= 0)
        {
            // Scan the block layers whose top face lies between the old and the new feet height.
            for (int by = (int) Math.floor(this.y) - 1; by + 1 >= ny; by--)
            {
                // Any non-air block stops the fall here and nothing blocks sideways movement,
                // whereas the game moves entities against block collision shapes on every axis.
                if (!this.level.getBlockState(BlockPos.containing(nx, by, nz)).isAir())
                {
                    ny = by + 1;
                    landed = true;
                    break;
                }
            }
        }

        this.setPos(nx, ny, nz);
        this.onGround = landed;

        double vy = landed ? 0 : v.y;

        if (!this.noGravity && !landed)
        {
            vy -= GRAVITY;
        }

        this.deltaMovement = new Vec3(v.x * DRAG, vy * DRAG, v.z * DRAG);

        if (this.y < this.level.getMinY() - 64)
        {
            this.discard();
        }
    }

    /* Life */

    public boolean isAlive()
    {
        return !this.isRemoved();
    }

    public boolean isRemoved()
    {
        return this.removalReason != null;
    }

    /** Takes the entity out of its level for good. */
    public void remove(RemovalReason reason)
    {
        if (this.removalReason != null)
        {
            return;
        }

        this.removalReason = reason;
        this.levelCallback.onRemove(reason);
        this.levelCallback = EntityInLevelCallback.NULL;
    }

    public void discard()
    {
        this.remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level)
    {
        this.remove(RemovalReason.KILLED);
    }

    /** Damages the entity on the server side; on a client level nothing happens. */
    public boolean hurt(DamageSource source, float amount)
    {
        return this.level instanceof ServerLevel serverLevel && this.hurtServer(serverLevel, source, amount);
    }

    /** Plain entities take no damage. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount)
    {
        return false;
    }

    /* Flags */

    public boolean isSilent()
    {
        return this.silent;
    }

    public void setSilent(boolean silent)
    {
        this.silent = silent;
    }

    public boolean isInvulnerable()
    {
        return this.invulnerable;
    }

    public void setInvulnerable(boolean invulnerable)
    {
        this.invulnerable = invulnerable;
    }

    public boolean isNoGravity()
    {
        return this.noGravity;
    }

    public void setNoGravity(boolean noGravity)
    {
        this.noGravity = noGravity;
    }

    public boolean isInvisible()
    {
        return this.invisible;
    }

    public void setInvisible(boolean invisible)
    {
        this.invisible = invisible;
    }

    public boolean isShiftKeyDown()
    {
        return this.shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown)
    {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSprinting()
    {
        return this.sprinting;
    }

    public void setSprinting(boolean sprinting)
    {
        this.sprinting = sprinting;
    }

    /* Names */

    public boolean hasCustomName()
    {
        return this.customName != null;
    }

    public Component getCustomName()
    {
        return this.customName;
    }

    public void setCustomName(Component customName)
    {
        this.customName = customName;
    }

    public Component getName()
    {
        return this.customName != null ? this.customName : this.type.getDescription();
    }

    public Component getDisplayName()
    {
        return this.getName();
    }

    public String getPlainTextName()
    {
        return this.getName().getString();
    }

    /* Saving */

    /** Writes the entity's state (without its type id). */
    public void saveWithoutId(ValueOutput output)
    {
        // These keys differ from the game's save format, which stores position, motion and
        // rotation as lists under Pos, Motion and Rotation.
        output.putDouble("x", this.x);
        output.putDouble("y", this.y);
        output.putDouble("z", this.z);
        output.putDouble("motionX", this.deltaMovement.x);
        output.putDouble("motionY", this.deltaMovement.y);
        output.putDouble("motionZ", this.deltaMovement.z);
        output.putFloat("yRot", this.yRot);
        output.putFloat("xRot", this.xRot);
        output.putBoolean("OnGround", this.onGround);
        output.putString("UUID", this.uuid.toString());

        if (this.customName != null)
        {
            output.putString("CustomName", this.customName.getString());
        }

        output.putBoolean("Silent", this.silent);
        output.putBoolean("Invulnerable", this.invulnerable);
        output.putBoolean("NoGravity", this.noGravity);
        this.addAdditionalSaveData(output);
    }

    /** Reads back what {@link #saveWithoutId(ValueOutput)} wrote. */
    public void load(ValueInput input)
    {
        this.snapTo(input.getDoubleOr("x", this.x), input.getDoubleOr("y", this.y), input.getDoubleOr("z", this.z),
            input.getFloatOr("yRot", this.yRot), input.getFloatOr("xRot", this.xRot));
        this.setDeltaMovement(input.getDoubleOr("motionX", 0), input.getDoubleOr("motionY", 0), input.getDoubleOr("motionZ", 0));
        this.onGround = input.getBooleanOr("OnGround", false);
        this.uuid = UUID.fromString(input.getStringOr("UUID", this.uuid.toString()));

        String name = input.getStringOr("CustomName", null);

        this.customName = name == null ? null : Component.literal(name);
        this.silent = input.getBooleanOr("Silent", false);
        this.invulnerable = input.getBooleanOr("Invulnerable", false);
        this.noGravity = input.getBooleanOr("NoGravity", false);
        this.readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output)
    {}

    protected void readAdditionalSaveData(ValueInput input)
    {}

    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + "['" + this.getName().getString() + "'/" + this.id + ", x=" + this.x + ", y=" + this.y + ", z=" + this.z + "]";
    }

    public enum RemovalReason
    {
        KILLED,
        DISCARDED,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
