package braridor.bbs_mod.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * What the client knows from the server: whether it runs the editor too (its handshake on join
 * says so; leaving the world forgets it).
 */
public class ClientNetwork
{
    private static boolean isBBSModOnServer;

    public static void setup()
    {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> isBBSModOnServer = false);
    }

    static void handshake()
    {
        isBBSModOnServer = true;
    }

    public static boolean isIsBBSModOnServer()
    {
        return isBBSModOnServer;
    }
}
