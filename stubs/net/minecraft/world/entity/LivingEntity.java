// Stand-in for the game's living entity (host; not rebuilt).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class LivingEntity extends Entity
{
    /** Ticks a dead entity stays in the level before it is removed. */
    private static final int DEATH_TICKS = 20;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    /** Ticks left of the red hurt flash (10 after a hit). */
    public int hurtTime;
    public int deathTime;
    public boolean swinging;
    public float attackAnim;
    public float oAttackAnim;
    protected boolean dead;

    private float health;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level)
    {
        super(type, level);
        this.health = this.getMaxHealth();
    }

    /**
     * This is always 20 here, while the game reads the max-health attribute, so pigs and cows (10
     * in the game) start at 20 here.
     */
    public float getMaxHealth()
    {
        return 20.0F;
    }

    public float getHealth()
    {
        return this.health;
    }

    public void setHealth(float health)
    {
        this.health = Math.max(0.0F, Math.min(health, this.getMaxHealth()));
    }

    public boolean isDeadOrDying()
    {
        return this.health <= 0.0F;
    }

    @Override
    public boolean isAlive()
    {
        return !this.isRemoved() && this.health > 0.0F;
    }

    /**
     * Takes the damage off the health; invulnerable or dead entities and non-positive amounts are
     * ignored. Reaching zero health kills the entity.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount)
    {
        if (this.isRemoved() || this.dead || amount <= 0.0F)
        {
            return false;
        }

        if (this.isInvulnerable() && !source.bypassesInvulnerability())
        {
            return false;
        }

        // The full amount comes off at once, with no armour, no resistance and no short immunity
        // after a hit, unlike the game.
        this.setHealth(this.health - amount);
        this.hurtTime = 10;

        if (this.isDeadOrDying())
        {
            this.die(source);
        }

        return true;
    }

    /**
     * This only marks the entity dead, while the game also drops loot and experience.
     */
    public void die(DamageSource source)
    {
        this.dead = true;
    }

    @Override
    public void kill(ServerLevel level)
    {
        this.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Moves like any entity; a dead one is removed after its death animation. */
    @Override
    public void tick()
    {
        this.yBodyRotO = this.yBodyRot;
        this.yHeadRotO = this.yHeadRot;
        this.oAttackAnim = this.attackAnim;
        super.tick();

        if (this.hurtTime > 0)
        {
            this.hurtTime--;
        }

        if (this.isDeadOrDying())
        {
            this.deathTime++;

            if (this.deathTime >= DEATH_TICKS && !this.isRemoved())
            {
                this.remove(RemovalReason.KILLED);
            }
        }
    }

    @Override
    public float getYHeadRot()
    {
        return this.yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot)
    {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot)
    {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public void snapTo(double x, double y, double z, float yRot, float xRot)
    {
        super.snapTo(x, y, z, yRot, xRot);
        this.yHeadRot = yRot;
        this.yBodyRot = yRot;
        this.yHeadRotO = yRot;
        this.yBodyRotO = yRot;
    }

    /** The size of the entity's type in the pose. */
    protected EntityDimensions getDefaultDimensions(Pose pose)
    {
        return this.getType().getDimensions();
    }

    /** How high, in blocks, the entity walks up without jumping. */
    public float maxUpStep()
    {
        return 0.6F;
    }

    /**
     * The pose is ignored here, so a crouching player keeps its standing size, unlike the game.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose)
    {
        return this.getType().getDimensions();
    }

    public ItemStack getItemInHand(InteractionHand hand)
    {
        return hand == InteractionHand.MAIN_HAND ? this.mainHand : this.offHand;
    }

    public ItemStack getMainHandItem()
    {
        return this.mainHand;
    }

    public ItemStack getOffhandItem()
    {
        return this.offHand;
    }

    /** The stand-in knows only the hand slots. */
    public ItemStack getItemBySlot(EquipmentSlot slot)
    {
        return slot == EquipmentSlot.MAINHAND ? this.mainHand : this.offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack)
    {
        if (hand == InteractionHand.MAIN_HAND)
        {
            this.mainHand = stack;
        }
        else
        {
            this.offHand = stack;
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output)
    {
        output.putFloat("Health", this.health);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input)
    {
        this.setHealth(input.getFloatOr("Health", this.getMaxHealth()));
    }
}
