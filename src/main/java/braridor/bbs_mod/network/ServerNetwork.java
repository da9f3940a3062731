package braridor.bbs_mod.network;

import braridor.bbs_mod.entity.IEntityFormProvider;
import braridor.bbs_mod.forms.forms.Form;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Was der Server den Clients des Editors schickt.
 */
public class ServerNetwork
{
    /**
     * Schickt dem Spieler die Form einer Entitaet, damit sein Client sie ebenso zeigt.
     */
    public static void sendEntityForm(ServerPlayer player, IEntityFormProvider provider)
    {
        player.connection.send(new EntityFormPacket(((Entity) provider).getId(), provider.getForm()));
    }

    /** Tells a joining player's client that this server runs the editor. */
    public static void sendHandshake(ServerPlayer player)
    {
        player.connection.send(new HandshakePacket());
    }

    public record HandshakePacket() implements Packet<ClientGamePacketListener>
    {
        @Override
        public void handle(ClientGamePacketListener listener)
        {
            ClientNetwork.handshake();
        }
    }

    public record EntityFormPacket(int entityId, Form form) implements Packet<ClientGamePacketListener>
    {
        @Override
        public void handle(ClientGamePacketListener listener)
        {
            Minecraft mc = Minecraft.getInstance();
            Entity entity = mc.level == null ? null : mc.level.getEntity(this.entityId);

            if (entity instanceof IEntityFormProvider provider)
            {
                provider.setForm(this.form);
            }
        }
    }
}
