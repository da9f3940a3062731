// Stand-in for the game's game mode (host; not rebuilt).
package net.minecraft.world.level;

public enum GameType
{
    SURVIVAL("survival"),
    CREATIVE("creative"),
    ADVENTURE("adventure"),
    SPECTATOR("spectator");

    private final String name;

    GameType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }
}
