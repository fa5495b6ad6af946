package velretix.imm_ptl.core.network;

import com.mojang.logging.LogUtils;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

import velretix.imm_ptl.core.platform_specific.IPConfig;

/**
 * The handshake while a connection is being configured: the server's task ({@link #TASK_TYPE}) sends its protocol
 * version ({@link S2CConfigStartPacket}); a client of another version disconnects, as the two would not understand each
 * other's portal packets, unless its config tolerates the mismatch ({@code clientTolerantVersionMismatchWithServer});
 * otherwise the client answers with its own version ({@link C2SConfigCompletePacket}), which ends the server's task.
 * The handshake starts from NeoForge's {@link RegisterConfigurationTasksEvent} (mod bus).
 */
public final class ImmPtlNetworkConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** Raised whenever a payload of the portal core changes its encoding. */
    public static final int PROTOCOL_VERSION = 1;
    
    /** The server's configuration task of the handshake; it ends when the client answers. */
    public static final ConfigurationTask.Type TASK_TYPE = new ConfigurationTask.Type("imm_ptl:config");
    
    private ImmPtlNetworkConfig() {
    }
    
    @SubscribeEvent
    public static void onConfigureNetwork(RegisterConfigurationTasksEvent event) {
        // Registered for every connection that is configured. The connection stays in
        // configuration until finishCurrentTask(TASK_TYPE) is called.
        event.register(new ICustomConfigurationTask() {
            @Override
            public void run(Consumer<CustomPacketPayload> sender) {
                // Only sends the version. The task ends in C2SConfigCompletePacket.handle, not
                // here.
                sender.accept(new S2CConfigStartPacket(PROTOCOL_VERSION));
            }
            
            @Override
            public ConfigurationTask.Type type() {
                return TASK_TYPE;
            }
        });
    }
    
    /** Server to client: the server's protocol version; the client answers with {@link C2SConfigCompletePacket}. */
    public record S2CConfigStartPacket(int protocolVersion) implements CustomPacketPayload {
        public static final Type<S2CConfigStartPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "config_start"));
        /**
         * The version goes out as a VarInt, so version 1 takes a single byte.
         */
        public static final StreamCodec<FriendlyByteBuf, S2CConfigStartPacket> CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.protocolVersion()),
            buf -> new S2CConfigStartPacket(buf.readVarInt())
        );
        
        public void handle(IPayloadContext context) {
            // Versions must match exactly. No range of compatible versions is accepted.
            if (protocolVersion != PROTOCOL_VERSION) {
                // With the tolerance off, the client disconnects and sends no reply.
                if (!IPConfig.getConfig().clientTolerantVersionMismatchWithServer) {
                    context.disconnect(Component.literal(
                        "Portal protocol mismatch: the server has version " + protocolVersion
                            + ", this client " + PROTOCOL_VERSION + ". Install the same version of the mod as the server."
                    ));
                    // Returning without a reply means this client never finishes the server's
                    // task.
                    return;
                }
                LOGGER.warn("The server's portal protocol is version {}, this client's is {}; going on, as the config tolerates it",
                    protocolVersion, PROTOCOL_VERSION);
            }
            // The reply carries the client's own version, even after a tolerated mismatch, so the
            // server can log it.
            context.reply(new C2SConfigCompletePacket(PROTOCOL_VERSION));
        }
        
        @Override
        public Type<S2CConfigStartPacket> type() {
            return TYPE;
        }
    }
    
    /** Client to server: the client's protocol version; ends the server's task of the handshake. */
    public record C2SConfigCompletePacket(int protocolVersion) implements CustomPacketPayload {
        public static final Type<C2SConfigCompletePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("imm_ptl", "config_complete"));
        public static final StreamCodec<FriendlyByteBuf, C2SConfigCompletePacket> CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.protocolVersion()),
            buf -> new C2SConfigCompletePacket(buf.readVarInt())
        );
        
        public void handle(IPayloadContext context) {
            // The server never refuses a mismatch. It only logs it, so any rejection comes from
            // the client.
            if (protocolVersion != PROTOCOL_VERSION) {
                LOGGER.info("A client with portal protocol version {} joins (the server has {})", protocolVersion, PROTOCOL_VERSION);
            }
            // Ending the task lets the connection leave configuration. Without it, the client
            // stays in configuration.
            context.finishCurrentTask(TASK_TYPE);
        }
        
        @Override
        public Type<C2SConfigCompletePacket> type() {
            return TYPE;
        }
    }
}
