// Stand-in for the game's server-side game mode of a player (host; not rebuilt).
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode
{
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public GameType getGameModeForPlayer()
    {
        return this.gameModeForPlayer;
    }

    /** Switches to the mode; false when the player is already in it. */
    public boolean changeGameModeForPlayer(GameType gameType)
    {
        if (gameType == this.gameModeForPlayer)
        {
            return false;
        }

        this.gameModeForPlayer = gameType;

        return true;
    }

    /** A player's right click on a block with the stack in the hand: the stack is used on the block. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult)
    {
        return stack.useOn(new UseOnContext(player, hand, hitResult));
    }
}
