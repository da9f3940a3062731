// Stand-in for the game's entity spawn packet (host; not rebuilt).
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game's packet, this record has no stream codec for network encoding.
 */
public record ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot,
                                         EntityType<?> type, int data, Vec3 deltaMovement, double yHeadRot)
    implements Packet<ClientGamePacketListener>
{
    @Override
    public void handle(ClientGamePacketListener listener)
    {
        listener.handleAddEntity(this);
    }
}
