// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: the game is the host and is not rebuilt here; only the members this mod calls. It carries the chunk it was made for and that chunk's data.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundLevelChunkWithLightPacket> TYPE =
        new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("level_chunk_with_light"));

    private final LevelChunk chunk;
    private final ClientboundLevelChunkPacketData chunkData;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        this.chunk = chunk;
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
    }

    public ClientboundLevelChunkPacketData getChunkData() {
        return chunkData;
    }

    public int getX() {
        return chunk.getPos().x;
    }

    public int getZ() {
        return chunk.getPos().z;
    }

    @Override
    public PacketType<ClientboundLevelChunkWithLightPacket> type() {
        return TYPE;
    }

    /**
     * Empty in this stub, unlike Minecraft, which passes the packet to the listener's
     * handleLevelChunkWithLight.
     */
    @Override
    public void handle(ClientGamePacketListener listener) {
    }
}
