// Stand-in for NeoForge's NetworkRegistry: the loader is the host and is not rebuilt here. It holds the payload
// registrations and plays the network inside one process: the host (or a test) connects a server end and a client end;
// what one end sends is encoded, decoded and handed to the other end's handler. Sending from an end that has no
// connection (a real, remote client) does nothing.
package net.neoforged.neoforge.network.registration;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.handling.ClientPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.ServerPayloadContext;

import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    private record Key(ResourceLocation id, ConnectionProtocol protocol, PacketFlow flow) {
    }

    /** One end of an in-process connection: the other end, and this end's player (none while configuring). */
    private record End(ICommonPacketListener peer, @Nullable Player player) {
    }

    private static final Map<Key, PayloadRegistration<?>> REGISTRATIONS = new LinkedHashMap<>();
    private static final Map<ICommonPacketListener, End> ENDS = new IdentityHashMap<>();
    private static final Map<ICommonPacketListener, Component> DISCONNECT_REASONS = new WeakHashMap<>();
    private static final Map<ICommonPacketListener, ConfigurationTask.Type> CURRENT_TASKS = new IdentityHashMap<>();
    @Nullable
    private static ClientCommonPacketListener localClient;

    private NetworkRegistry() {
    }

    // ---- registrations -------------------------------------------------------------------

    /** A later registration of the same payload, flow and phase (a second registration event) replaces the earlier. */
    static synchronized void register(PayloadRegistration<?> registration) {
        REGISTRATIONS.put(new Key(registration.type().id(), registration.protocol(), registration.flow()), registration);
    }

    public static synchronized Optional<PayloadRegistration<?>> getRegistration(ResourceLocation id, ConnectionProtocol protocol, PacketFlow flow) {
        return Optional.ofNullable(REGISTRATIONS.get(new Key(id, protocol, flow)));
    }

    private static PayloadRegistration<?> require(ResourceLocation id, ConnectionProtocol protocol, PacketFlow flow) {
        return getRegistration(id, protocol, flow).orElseThrow(() -> new IllegalStateException(
            "Payload " + id + " is not registered " + flow.id() + " in " + protocol.id()));
    }

    /** Writes the payload's id, then the payload with its registered codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void encodePayload(RegistryFriendlyByteBuf buf, CustomPacketPayload payload, ConnectionProtocol protocol, PacketFlow flow) {
        ResourceLocation id = payload.type().id();
        PayloadRegistration<?> registration = require(id, protocol, flow);
        buf.writeResourceLocation(id);
        ((PayloadRegistration) registration).codec().encode(buf, payload);
    }

    public static CustomPacketPayload decodePayload(RegistryFriendlyByteBuf buf, ConnectionProtocol protocol, PacketFlow flow) {
        ResourceLocation id = buf.readResourceLocation();
        return require(id, protocol, flow).codec().decode(buf);
    }

    /** Hands a payload that arrived at {@code receiver} to the handler registered for it. */
    public static void handleModdedPayload(ICommonPacketListener receiver, CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        PayloadRegistration<?> registration = require(id, receiver.protocol(), receiver.flow());
        IPayloadContext context = receiver instanceof ClientCommonPacketListener client
            ? new ClientPayloadContext(client, id)
            : new ServerPayloadContext((ServerCommonPacketListener) receiver, id);
        registration.handle(payload, context);
    }

    // ---- the in-process connection --------------------------------------------------------

    /**
     * Connects a server end and a client end; the players are those of each end (null while configuring). The client
     * end becomes the one that {@code PacketDistributor.sendToServer} sends from.
     */
    public static synchronized void connect(
        ServerCommonPacketListener server, @Nullable ServerPlayer serverPlayer,
        ClientCommonPacketListener client, @Nullable Player clientPlayer
    ) {
        disconnect(server);
        disconnect(client);
        ENDS.put(server, new End(client, serverPlayer));
        ENDS.put(client, new End(server, clientPlayer));
        localClient = client;
    }

    /** Drops the connection that this end belongs to, keeping the reason (see {@link #getDisconnectReason}). */
    public static synchronized void disconnect(ICommonPacketListener end, Component reason) {
        End removed = ENDS.get(end);
        DISCONNECT_REASONS.put(end, reason);
        if (removed != null) {
            DISCONNECT_REASONS.put(removed.peer(), reason);
        }
        disconnect(end);
    }

    /** Why this end was disconnected, or null. */
    public static synchronized @Nullable Component getDisconnectReason(ICommonPacketListener end) {
        return DISCONNECT_REASONS.get(end);
    }

    /** Drops the connection that this end belongs to. */
    public static synchronized void disconnect(ICommonPacketListener end) {
        End removed = ENDS.remove(end);
        if (removed != null) {
            ENDS.remove(removed.peer());
        }
        if (end == localClient || (removed != null && removed.peer() == localClient)) {
            localClient = null;
        }
    }

    /** Runs a configuration task at the server end, as the game does; it is the current task until it is finished. */
    public static void startTask(ServerConfigurationPacketListener server, ICustomConfigurationTask task) {
        synchronized (NetworkRegistry.class) {
            CURRENT_TASKS.put(server, task.type());
        }
        task.run(server::send);
    }

    /** The server end's configuration task that is not finished yet, or null. */
    public static synchronized @Nullable ConfigurationTask.Type getCurrentTask(ICommonPacketListener server) {
        return CURRENT_TASKS.get(server);
    }

    /** As the game does: only the current task can be finished. */
    public static synchronized void finishCurrentTask(ICommonPacketListener server, ConfigurationTask.Type type) {
        ConfigurationTask.Type current = CURRENT_TASKS.get(server);
        if (!type.equals(current)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: " + current + ", requested: " + type);
        }
        CURRENT_TASKS.remove(server);
    }

    public static synchronized @Nullable Player playerOf(ICommonPacketListener end) {
        End e = ENDS.get(end);
        return e == null ? null : e.player();
    }

    /** The server end that is connected for this player, or null (no client in this process). */
    public static synchronized @Nullable ServerCommonPacketListener connectionOf(ServerPlayer player) {
        for (Map.Entry<ICommonPacketListener, End> entry : ENDS.entrySet()) {
            if (entry.getKey() instanceof ServerCommonPacketListener server && entry.getValue().player() == player) {
                return server;
            }
        }
        return null;
    }

    public static synchronized @Nullable ClientCommonPacketListener localClient() {
        return localClient;
    }

    private static synchronized @Nullable ICommonPacketListener peerOf(ICommonPacketListener end) {
        End e = ENDS.get(end);
        return e == null ? null : e.peer();
    }

    /** Sends a payload from one end: it is encoded, decoded and handled at the other end. */
    public static void send(ICommonPacketListener from, CustomPacketPayload payload) {
        ICommonPacketListener to = peerOf(from);
        if (to == null) {
            return;
        }
        // Unlike a real connection, the other end's handler runs right here, on the sending
        // thread, before send returns, though the payload still goes through its registered codec
        // both ways.
        RegistryFriendlyByteBuf buf = buffer(from, to);
        try {
            encodePayload(buf, payload, from.protocol(), to.flow());
            CustomPacketPayload received = decodePayload(buf, from.protocol(), to.flow());
            handleModdedPayload(to, received);
        } finally {
            buf.release();
        }
    }

    /**
     * Sends a packet from one end. A custom payload packet goes as its payload; a client-bound play packet is encoded
     * with the game protocol and handled by the client's listener; any other packet is handed over as it is.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(ICommonPacketListener from, Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            send(from, custom.payload());
            return;
        }
        if (packet instanceof ServerboundCustomPayloadPacket custom) {
            send(from, custom.payload());
            return;
        }
        ICommonPacketListener to = peerOf(from);
        if (to == null) {
            return;
        }
        if (to instanceof ClientGamePacketListener game && packet.type().flow() == PacketFlow.CLIENTBOUND) {
            RegistryFriendlyByteBuf buf = buffer(from, to);
            try {
                var codec = GameProtocols.CLIENTBOUND_TEMPLATE
                    .bind(RegistryFriendlyByteBuf.decorator(buf.registryAccess(), buf.getConnectionType())).codec();
                codec.encode(buf, (Packet) packet);
                Packet<? super ClientGamePacketListener> received = codec.decode(buf);
                received.handle(game);
            } finally {
                buf.release();
            }
            return;
        }
        ((Packet) packet).handle(to);
    }

    /** A buffer with the registries of the connection's players (the built-in ones while configuring). */
    private static RegistryFriendlyByteBuf buffer(ICommonPacketListener from, ICommonPacketListener to) {
        Player player = playerOf(from) != null ? playerOf(from) : playerOf(to);
        RegistryAccess registries = player == null ? RegistryAccess.BUILT_IN : player.registryAccess();
        ByteBuf raw = Unpooled.buffer();
        return new RegistryFriendlyByteBuf(raw, registries, to.getConnectionType());
    }
}
