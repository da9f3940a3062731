package braridor.bbs_mod.actions;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Spieler ohne Client, der die Aktionen eines Replays auf dem Server ausfuehrt (nicht in der Welt).
 */
public class SuperFakePlayer extends ServerPlayer
{
    public SuperFakePlayer(ServerLevel level)
    {
        super(level.getServer(), level, new GameProfile(UUID.randomUUID(), "[BBS Actor]"), ClientInformation.createDefault());

        this.connection = new SuperFakePlayerNetworkHandler(this);
    }
}
