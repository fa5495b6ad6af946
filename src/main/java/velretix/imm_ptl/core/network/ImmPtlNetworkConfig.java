package velretix.imm_ptl.core.network;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The handshake while a connection is being configured: the server sends its protocol version
 * ({@link S2CConfigStartPacket}); the client notes it and answers with its own ({@link C2SConfigCompletePacket});
 * the server lets a client of the same version in and disconnects any other, as the two would not understand each
 * other's portal packets. The handshake starts from NeoForge's {@link RegisterConfigurationTasksEvent} (mod bus).
 */
public final class ImmPtlNetworkConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** Raised whenever a payload of the portal core changes its encoding. */
    public static final int PROTOCOL_VERSION = 1;
    
    /** On the server: the version each configuring client answered with. */
    private static final Map<ICommonPacketListener, Integer> CLIENT_VERSIONS = Collections.synchronizedMap(new WeakHashMap<>());
    
    /** On the client: the version of the server it is connected to, or null before the handshake. */
    @Nullable
    private static volatile Integer serverProtocolVersion;
    
    private ImmPtlNetworkConfig() {
    }
    
    @SubscribeEvent
    public static void onConfigureNetwork(RegisterConfigurationTasksEvent event) {
        event.register(sender -> sender.accept(new S2CConfigStartPacket(PROTOCOL_VERSION)));
    }
    
    /** On the client: the server's version from the handshake, or null when there was none (yet). */
    public static @Nullable Integer getServerProtocolVersion() {
        return serverProtocolVersion;
    }
    
    /** On the server: whether this connection's client completed the handshake with a matching version. */
    public static boolean isClientCompatible(ICommonPacketListener connection) {
        Integer version = CLIENT_VERSIONS.get(connection);
        return version != null && version == PROTOCOL_VERSION;
    }
    
    /** Server to client: the server's protocol version; the client answers with {@link C2SConfigCompletePacket}. */
    public record S2CConfigStartPacket(int protocolVersion) implements CustomPacketPayload {
        public static final Type<S2CConfigStartPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "config_start"));
        public static final StreamCodec<FriendlyByteBuf, S2CConfigStartPacket> CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.protocolVersion()),
            buf -> new S2CConfigStartPacket(buf.readVarInt())
        );
        
        public void handle(IPayloadContext context) {
            serverProtocolVersion = protocolVersion;
            if (protocolVersion != PROTOCOL_VERSION) {
                LOGGER.warn("The server's portal protocol is version {}, this client's is {}", protocolVersion, PROTOCOL_VERSION);
            }
            context.reply(new C2SConfigCompletePacket(PROTOCOL_VERSION));
        }
        
        @Override
        public Type<S2CConfigStartPacket> type() {
            return TYPE;
        }
    }
    
    /** Client to server: the client's protocol version; ends the handshake. */
    public record C2SConfigCompletePacket(int protocolVersion) implements CustomPacketPayload {
        public static final Type<C2SConfigCompletePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "config_complete"));
        public static final StreamCodec<FriendlyByteBuf, C2SConfigCompletePacket> CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.protocolVersion()),
            buf -> new C2SConfigCompletePacket(buf.readVarInt())
        );
        
        public void handle(IPayloadContext context) {
            CLIENT_VERSIONS.put(context.listener(), protocolVersion);
            if (protocolVersion != PROTOCOL_VERSION) {
                LOGGER.info("Disconnecting a client with portal protocol version {} (the server has {})", protocolVersion, PROTOCOL_VERSION);
                context.disconnect(Component.literal(
                    "Portal protocol mismatch: the server has version " + PROTOCOL_VERSION
                        + ", the client " + protocolVersion + ". Install the same version of the mod as the server."
                ));
            }
        }
        
        @Override
        public Type<C2SConfigCompletePacket> type() {
            return TYPE;
        }
    }
}
