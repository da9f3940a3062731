// Stand-in for the game's client settings sent to the server (host; not rebuilt).
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance)
{
    public static ClientInformation createDefault()
    {
        return new ClientInformation("en_us", 2);
    }
}
