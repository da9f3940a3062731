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

    /** The player uses the block with the stack (blocks have no use of their own here, so the stack is used on it). */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult)
    {
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(player, hand, hitResult));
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
}
