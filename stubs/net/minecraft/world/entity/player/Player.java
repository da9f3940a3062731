// Stand-in for the game's player (host; not rebuilt).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Player extends LivingEntity
{
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();

    protected Player(Level level, GameProfile gameProfile)
    {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile()
    {
        return this.gameProfile;
    }

    public Inventory getInventory()
    {
        return this.inventory;
    }

    public FoodData getFoodData()
    {
        return this.foodData;
    }

    @Override
    public Component getName()
    {
        return Component.literal(this.gameProfile.name());
    }

    /** A player is moved by its client, not by the server's physics. */
    @Override
    protected void applyMotion()
    {}

    /** Writes the player's own save data (declared here so it can be hooked for players). */
    @Override
    protected void addAdditionalSaveData(ValueOutput output)
    {
        super.addAdditionalSaveData(output);
    }

    /** Reads the player's own save data (declared here so it can be hooked for players). */
    @Override
    protected void readAdditionalSaveData(ValueInput input)
    {
        super.readAdditionalSaveData(input);
    }

    /** Shows the message in the player's chat; a player without a client sees nothing. */
    public void sendSystemMessage(Component message)
    {}

    /** Shows the message above the hotbar (the action bar). */
    public void sendOverlayMessage(Component message)
    {}

    public void displayClientMessage(Component message, boolean overlay)
    {
        if (overlay)
        {
            this.sendOverlayMessage(message);
        }
        else
        {
            this.sendSystemMessage(message);
        }
    }
}
