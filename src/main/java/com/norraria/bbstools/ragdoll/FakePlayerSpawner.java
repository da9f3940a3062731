package com.norraria.bbstools.ragdoll;

import com.mojang.authlib.GameProfile;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import braridor.bbs_mod.actions.SuperFakePlayerNetworkHandler;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heavy-lifting helper that materialises a {@link ServerPlayer} at a
 * given world position with a custom name.
 *
 * Steps:
 *   1. Allocate a fresh {@link GameProfile} with a random UUID + name
 *   2. Construct {@link ServerPlayer}
 *   3. Install a fake network handler so the tick loop does not NPE on player.connection
 *   4. {@link ServerLevel#addFreshEntity} — server-side spawn
 *   5. Broadcast a ClientboundPlayerInfoUpdatePacket(ADD_PLAYER)
 *      — adds the fake player to every connected client's player list
 *   6. {@link ServerLevel#addNewPlayer(ServerPlayer)} — server-internal player registration (chunk tracking)
 *   7. Send a ClientboundAddEntityPacket to every connected client so the renderer
 *      gets the entity actually added to its known set
 *
 * Returning {@code null} means the spawn failed.
 */
public final class FakePlayerSpawner
{
    private static final Logger LOG = LoggerFactory.getLogger("bbs/fake-player-spawner");

    private FakePlayerSpawner()
    {
    }

    /** How many ragdoll fake players we minted in this session — for unique names. */
    private static int spawnCounter = 0;

    /**
     * Spawns a fake player at {@code (x, y, z)} with the given yaw/pitch and
     * a name. Returns the spawned entity, or {@code null} on failure.
     */
    public static ServerPlayer spawn(ServerLevel world, double x, double y, double z,
                                     float yaw, float pitch, String displayName)
    {
        MinecraftServer server = world.getServer();

        // Every later step broadcasts through the server's player list, so a level without a
        // server aborts before anything is created.
        if (server == null)
        {
            LOG.warn("Cannot spawn fake player — server is null");

            return null;
        }

        // The counter advances before any step can fail, so a failed spawn still uses up its
        // number.
        spawnCounter++;
        // A null or blank name falls back to "Ragdoll".
        String safeName = displayName == null || displayName.isBlank() ? "Ragdoll" : displayName;

        /* Names are limited to 16 chars; trim defensively. */
        String counterSuffix = String.valueOf(spawnCounter);

        if (safeName.length() > 16 - counterSuffix.length())
        {
            // Trimming leaves room for every digit of the counter within 16; a 20-character name
            // with counter 7 becomes 16 characters.
            safeName = safeName.substring(0, 16 - counterSuffix.length());
        }

        /* Append a counter so two ragdolls of the same actor don't clash. */
        safeName = safeName + counterSuffix;

        // Each spawn gets a random UUID, so the profile id never depends on the name.
        GameProfile profile = new GameProfile(UUID.randomUUID(), safeName);

        ClientInformation options = ClientInformation.createDefault();

        ServerPlayer player;

        try
        {
            // A failure here returns null before anything is added to the world, so nothing needs
            // undoing.
            player = new ServerPlayer(server, world, profile, options);

            LOG.info("Constructed ServerPlayerEntity '{}' OK", safeName);
        }
        catch (Throwable t)
        {
            LOG.warn("Step 1/4: ServerPlayerEntity constructor failed", t);

            return null;
        }

        /* Position + rotation. */
        player.snapTo(x, y, z, yaw, pitch);
        // Head and body get the same yaw as the entity, so the model starts facing one way.
        player.setYHeadRot(yaw);
        player.setYBodyRot(yaw);

        /* Install a fake network handler; without a connection the player
         * NPEs within the first server tick. */
        try
        {
            // This must come before addFreshEntity: once in the world the player is ticked, and
            // the tick uses player.connection.
            player.connection = new SuperFakePlayerNetworkHandler(player);

            LOG.info("Step 2/4: SuperFakePlayerNetworkHandler installed");
        }
        catch (Throwable t)
        {
            LOG.warn("Step 2/4: could not install BBS network handler — fake player would NPE on first tick. Bailing.", t);

            return null;
        }

        /* Now add to world. */
        boolean spawnedOk;

        try
        {
            // A false return means the world refused the entity; nothing has been broadcast yet,
            // so returning null leaves no client-side trace.
            spawnedOk = world.addFreshEntity(player);

            LOG.info("Step 3/4: world.spawnEntity returned {}", spawnedOk);
        }
        catch (Throwable t)
        {
            LOG.warn("Step 3/4: world.spawnEntity threw — fake player not in world. Bailing.", t);

            return null;
        }

        if (!spawnedOk)
        {
            LOG.warn("Step 3/4: world.spawnEntity returned false — fake player rejected by world. Bailing.");

            return null;
        }

        /* Broadcast ADD_PLAYER so tab list + name tags are populated for every client. */
        try
        {
            // Sent before the spawn packet in step 5, because clients look up a player entity's
            // profile in the player list when the entity arrives.
            ClientboundPlayerInfoUpdatePacket addPacket = new ClientboundPlayerInfoUpdatePacket(
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER),
                List.of(player));

            // From here on, failures are only logged: the player is already in the world and is
            // still returned.
            server.getPlayerList().broadcastAll((Packet<?>) addPacket);

            LOG.info("Step 4a/5: PlayerListS2CPacket(ADD_PLAYER) broadcast");
        }
        catch (Throwable t)
        {
            LOG.warn("Step 4a/5: could not broadcast PlayerListPacket", t);
        }

        /* Plus, let the world know the player has arrived (registers in
         * chunk tracking). */
        try
        {
            // addFreshEntity already registers a player it added for chunk tracking, so this only
            // runs when the world does not hold it yet; a failure is logged and the spawn carries on.
            if (world.getEntity(player.getUUID()) != player)
            {
                world.addNewPlayer(player);
            }

            LOG.info("Step 4b/5: world.onPlayerConnected wired up");
        }
        catch (Throwable t)
        {
            LOG.warn("Step 4b/5: world.onPlayerConnected failed — chunk tracker may not know about fake player", t);
        }

        /* Step 5 — broadcast the spawn packet so every connected client
         * actually adds the entity to its renderer's known entity set. */
        try
        {
            /* (entityId, uuid, x, y, z, xRot, yRot, type, data, deltaMovement, yHeadRot) */
            ClientboundAddEntityPacket spawnPacket = new ClientboundAddEntityPacket(
                player.getId(),
                player.getUUID(),
                player.getX(),
                player.getY(),
                player.getZ(),
                player.getXRot(),
                player.getYRot(),
                player.getType(),
                0,
                player.getDeltaMovement(),
                player.getYHeadRot()
            );

            // Sent to all connected players in the spawn world, including any far from the spawn position.
            server.getPlayerList().broadcastAll((Packet<?>) spawnPacket, world.dimension());

            LOG.info("Step 5/5: EntitySpawnS2CPacket broadcast — fake player now visible to clients");
        }
        catch (Throwable t)
        {
            LOG.warn("Step 5/5: could not broadcast EntitySpawnS2CPacket — fake player will be invisible to clients", t);
        }

        try
        {
            // A failed game-mode change is logged at debug level only and does not stop the spawn.
            player.setGameMode(GameType.SURVIVAL);
        }
        catch (Throwable t)
        {
            LOG.debug("changeGameMode SURVIVAL failed (ignored)", t);
        }

        // Set explicitly so the ragdoll player can take damage.
        player.setInvulnerable(false);

        LOG.info("Fake player '{}' fully spawned at {},{},{}", safeName, x, y, z);

        return player;
    }

    /**
     * Removes the fake player from every client's player list and discards
     * it, swallowing any failure.
     */
    public static void discardSilently(ServerPlayer player)
    {
        // Null is a no-op.
        if (player == null) return;

        try
        {
            /* Tell every client to remove the player from their player list
             * first so the tab list and any name-tag rendering releases the slot. */
            try
            {
                // Without a server the remove packet is skipped, but discard() below still runs.
                if (player.level().getServer() != null)
                {
                    ClientboundPlayerInfoRemovePacket removePacket = new ClientboundPlayerInfoRemovePacket(
                        List.of(player.getUUID()));

                    player.level().getServer().getPlayerList().broadcastAll(
                        (Packet<?>) removePacket);
                }
            }
            catch (Throwable t)
            {
                LOG.debug("Could not broadcast PlayerRemoveS2CPacket for {}: {}",
                    player.getUUID(), t.toString());
            }

            // Runs even if the broadcast threw, because the inner catch swallows that failure.
            player.discard();
        }
        catch (Throwable t)
        {
            LOG.debug("discardSilently failed for {}: {}", player.getName().getString(), t.toString());
        }
    }
}
