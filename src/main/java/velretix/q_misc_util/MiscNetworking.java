package velretix.q_misc_util;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import velretix.q_misc_util.dimension.DimensionIntId;

/**
 * The q_misc_util payloads other than remote procedure calls (those are in {@link ImplRemoteProcedureCall}).
 */
public final class MiscNetworking {
    private MiscNetworking() {
    }
    
    /** The map last sent to each player, as sent. */
    private static final Map<ServerPlayer, Map<Integer, ResourceKey<Level>>> SENT = new WeakHashMap<>();
    
    /** Sends the server's dimension id map to the player's client. */
    public static void sendDimIdSync(ServerPlayer player) {
        DimIdSyncPacket packet = DimIdSyncPacket.createFromServer(player.server);
        synchronized (SENT) {
            // This is recorded before sending. asMap returns a copy, so dimensions the server adds
            // later make the current map differ from it.
            SENT.put(player, packet.dimIdMap().asMap());
        }
        PacketDistributor.sendToPlayer(player, packet);
    }
    
    /**
     * Sends the map unless this player's client has it as it is now; packets that name dimensions by integer id
     * ({@code PacketRedirection}) call this first, so the client can read them.
     */
    public static void sendDimIdSyncIfChanged(ServerPlayer player) {
        Map<Integer, ResourceKey<Level>> current = DimensionIntId.getServerMap(player.server).asMap();
        synchronized (SENT) {
            // Server ids never change, so the maps differ only when a dimension was added since
            // the last send.
            if (current.equals(SENT.get(player))) {
                return;
            }
        }
        // This is sent outside the lock, so two threads may both send. The client then just
        // replaces its map twice.
        sendDimIdSync(player);
    }
    
    /**
     * The server's dimension id map ({@link DimensionIntId}); the client takes it as its own
     * ({@code de.dravetra.q_misc_util.networking.ClientPayloadHandler}).
     */
    public record DimIdSyncPacket(DimensionIntId.DimIntIdMap dimIdMap) implements CustomPacketPayload {
        public static final Type<DimIdSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("q_misc_util", "dim_id_sync"));
        public static final StreamCodec<FriendlyByteBuf, DimIdSyncPacket> CODEC = StreamCodec.of(
            (buf, packet) -> packet.dimIdMap().write(buf),
            buf -> new DimIdSyncPacket(DimensionIntId.DimIntIdMap.read(buf))
        );
        
        public static DimIdSyncPacket createFromServer(MinecraftServer server) {
            // getServerMap first gives ids to any levels added since the last call.
            return new DimIdSyncPacket(DimensionIntId.getServerMap(server));
        }
        
        /** On the client: the received map replaces the one it had. */
        public void handleOnClient() {
            DimensionIntId.setClientMap(dimIdMap);
        }
        
        @Override
        public Type<DimIdSyncPacket> type() {
            return TYPE;
        }
    }
}
