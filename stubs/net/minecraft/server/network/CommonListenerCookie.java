// Stand-in for the game's settings a player's connection starts with (host; not rebuilt).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

public record CommonListenerCookie(GameProfile gameProfile, boolean transferred)
{
    public static CommonListenerCookie createInitial(GameProfile gameProfile, boolean transferred)
    {
        return new CommonListenerCookie(gameProfile, transferred);
    }
}
