// Stand-in for the game's server-side game mode of a player (host; not rebuilt).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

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
}
