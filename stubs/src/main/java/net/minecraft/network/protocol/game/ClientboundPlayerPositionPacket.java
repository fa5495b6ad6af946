// Stand-in for Minecraft's ClientboundPlayerPositionPacket: the game is the host and is not rebuilt here; only the
// members this mod calls. Puts the client's player at a position and look (absolute values only here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;

public class ClientboundPlayerPositionPacket implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundPlayerPositionPacket> TYPE =
        new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("player_position"));
    public static final StreamCodec<FriendlyByteBuf, ClientboundPlayerPositionPacket> STREAM_CODEC =
        StreamCodec.ofMember(ClientboundPlayerPositionPacket::write, ClientboundPlayerPositionPacket::new);

    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final int id;

    public ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot, int id) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.id = id;
    }

    private ClientboundPlayerPositionPacket(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readVarInt());
    }

    /**
     * Writes no relative-movement flags, which the game's packet also writes, so these bytes do
     * not follow the game's wire layout for this packet.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yRot);
        buf.writeFloat(xRot);
        buf.writeVarInt(id);
    }

    @Override
    public PacketType<ClientboundPlayerPositionPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleMovePlayer(this);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public int getId() {
        return id;
    }
}
