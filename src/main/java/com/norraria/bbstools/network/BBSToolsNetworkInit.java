package com.norraria.bbstools.network;

import com.norraria.bbstools.BBSToolsMod;

/**
 * Network set-up of the companion mod. It has no payload types of its own: film hitboxes reach
 * the server tick through {@link com.norraria.bbstools.hitbox.FilmHitboxBridge} in the integrated
 * server, and entity forms travel over the editor's own network.
 */
public final class BBSToolsNetworkInit
{
    private BBSToolsNetworkInit()
    {}

    public static void init()
    {
        BBSToolsMod.LOG.info("BBSTools network: no payload types to register");
    }
}
