package velretix.imm_ptl.core.network;

import com.mojang.logging.LogUtils;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_integration.IPSablePortalSync;
import velretix.q_misc_util.MiscNetworking;
import velretix.q_misc_util.dimension.DimensionIntId;

/**
 * Packets of another dimension: a client has a level for each dimension it sees through portals, so a packet meant for
 * one of them is wrapped in a {@link Payload} naming the dimension (by its integer id, {@link DimensionIntId}); the
 * client handles the inner packet with {@link net.minecraft.client.Minecraft#level} switched to that dimension's level.
 */
public final class PacketRedirection {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** The dimension that packets sent on this thread are for, while {@link #withForceRedirect} runs. */
    private static final ThreadLocal<ResourceKey<Level>> FORCE_REDIRECT = new ThreadLocal<>();
    
    private PacketRedirection() {
    }
    
    /** Sends the packet to the player as a packet of the dimension. */
    public static void sendRedirectedMessage(ServerPlayer player, ResourceKey<Level> dimension, Packet<ClientGamePacketListener> packet) {
        // The map goes out first because the payload names the dimension by integer id, and the
        // client resolves that id with its own copy of the map.
        MiscNetworking.sendDimIdSyncIfChanged(player);
        PacketDistributor.sendToPlayer(player, createPayload(player.server, dimension, packet));
    }
    
    /**
     * Runs the task with packets sent on this thread counted as packets of the level's dimension (the connection's send
     * wraps them through {@link #redirectIfForced}); nested calls restore the outer dimension.
     */
    public static void withForceRedirect(ServerLevel level, Runnable task) {
        // The outer value is saved so a nested call, for example dimension B inside dimension A,
        // returns to A afterwards rather than to none.
        ResourceKey<Level> outer = FORCE_REDIRECT.get();
        FORCE_REDIRECT.set(level.dimension());
        try {
            task.run();
        } finally {
            if (outer == null) {
                // Removed instead of set to null, so the thread-local holds no entry outside any
                // call.
                FORCE_REDIRECT.remove();
            } else {
                FORCE_REDIRECT.set(outer);
            }
        }
    }
    
    /**
     * What the connection sends to the player instead of the packet: while {@link #withForceRedirect} runs, the packet
     * wrapped for the forced dimension (unless it is one already); otherwise the packet itself.
     */
    @SuppressWarnings("unchecked")
    public static Packet<?> redirectIfForced(ServerPlayer player, Packet<?> packet) {
        ResourceKey<Level> dimension = FORCE_REDIRECT.get();
        // A packet that is already wrapped passes through, so no packet is ever wrapped twice.
        if (dimension == null || isRedirected(packet)) {
            return packet;
        }
        // the id map goes out as it is, before the packet that needs it
        FORCE_REDIRECT.remove();
        // With the redirect cleared, the id sync passes through send unwrapped instead of being
        // redirected itself. The finally block restores the dimension even if sending throws.
        try {
            MiscNetworking.sendDimIdSyncIfChanged(player);
        } finally {
            FORCE_REDIRECT.set(dimension);
        }
        // Unchecked cast: every packet sent inside withForceRedirect is treated as a client-bound
        // play packet.
        return new ClientboundCustomPayloadPacket(createPayload(player.server, dimension, (Packet<ClientGamePacketListener>) packet));
    }
    
    public static boolean isRedirected(Packet<?> packet) {
        return packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof Payload;
    }
    
    public static Payload createPayload(MinecraftServer server, ResourceKey<Level> dimension, Packet<? super ClientGamePacketListener> packet) {
        // The id comes from the server's map. The client can only resolve it if its synced copy of
        // the map holds the same id.
        return new Payload(DimensionIntId.getServerMap(server).toIntegerId(dimension), packet);
    }
    
    /** A client-bound play packet for the dimension with this integer id. */
    public record Payload(int dimensionIntId, Packet<? super ClientGamePacketListener> packet) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "redirected"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                // The integer id goes first, then the inner packet through the vanilla
                // client-bound play codec, which writes the packet's own type id before its
                // fields.
                buf.writeVarInt(payload.dimensionIntId());
                gamePacketCodec(buf).encode(buf, payload.packet());
            },
            buf -> {
                int dimensionIntId = buf.readVarInt();
                return new Payload(dimensionIntId, gamePacketCodec(buf).decode(buf));
            }
        );
        
        private static StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec(RegistryFriendlyByteBuf buf) {
            // Bound on every call with this buffer's registry access and connection type, so an
            // inner packet that depends on registries encodes as it would in plain play.
            return GameProtocols.CLIENTBOUND_TEMPLATE
                .bind(RegistryFriendlyByteBuf.decorator(buf.registryAccess(), buf.getConnectionType()))
                .codec();
        }
        
        /**
         * On the client: handles the inner packet with the client's level switched to the dimension's level (created
         * when the client has none yet). A dimension id the client does not know drops the packet.
         */
        public void handle(ClientGamePacketListener listener) {
            // Sable's packets for a ship seen through a portal are applied to that world's ships by the Sable bridge.
            if (ModList.get().isLoaded("sable")
                && IPSablePortalSync.handleClientRedirected(dimensionIntId, packet)) {
                return;
            }
            // The id is resolved with the client's copy of the map, which the server sends before
            // any redirected packet.
            ResourceKey<Level> dimension = DimensionIntId.getClientMap().fromIntegerIdNullable(dimensionIntId);
            if (dimension == null) {
                LOGGER.warn("Dropped a redirected {}: no dimension has integer id {} on this client", packet.type(), dimensionIntId);
                return;
            }
            // Dropped only when there is neither a level for the dimension nor any world at all.
            // Otherwise withSwitchedWorld gets a level, creating it if needed.
            if (ClientWorldLoader.getOptionalWorld(dimension) == null && !ClientWorldLoader.getIsInitialized()) {
                LOGGER.warn("Dropped a redirected {} for {}: the client is in no world", packet.type(), dimension.location());
                return;
            }
            // The inner packet runs with Minecraft.level switched, so handlers that read the
            // client level write into this dimension's level.
            ClientWorldLoader.withSwitchedWorld(dimension, () -> packet.handle(listener));
        }
        
        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }
}
