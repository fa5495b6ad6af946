// Stand-in for Minecraft's ClientboundSetPassengersPacket: the game is the host and is not rebuilt here; only the
// members this mod calls. Tells the client which entities ride a vehicle, by entity id.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundSetPassengersPacket> TYPE =
        new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("set_passengers"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundSetPassengersPacket> STREAM_CODEC =
        StreamCodec.ofMember(ClientboundSetPassengersPacket::write, ClientboundSetPassengersPacket::new);

    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        List<Entity> riders = vehicle.getPassengers();
        this.passengers = new int[riders.size()];
        for (int i = 0; i < riders.size(); i++) {
            passengers[i] = riders.get(i).getId();
        }
    }

    private ClientboundSetPassengersPacket(FriendlyByteBuf buf) {
        this.vehicle = buf.readVarInt();
        this.passengers = new int[buf.readVarInt()];
        for (int i = 0; i < passengers.length; i++) {
            passengers[i] = buf.readVarInt();
        }
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(vehicle);
        buf.writeVarInt(passengers.length);
        for (int passenger : passengers) {
            buf.writeVarInt(passenger);
        }
    }

    @Override
    public PacketType<ClientboundSetPassengersPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetEntityPassengersPacket(this);
    }

    public int getVehicle() {
        return vehicle;
    }

    /**
     * Returns a fresh copy in this stub; the game's getter hands back the packet's own array.
     */
    public int[] getPassengers() {
        return passengers.clone();
    }
}
