package de.dravetra.q_misc_util.networking;

import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import velretix.q_misc_util.MiscNetworking;

/**
 * The client's handler of {@link MiscNetworking.DimIdSyncPacket}: it takes the server's dimension id map. It names no
 * client class, so the common {@link Payloads} can register it on a dedicated server too. (Not NeoForge's
 * {@code net.neoforged.neoforge.network.handlers.ClientPayloadHandler}, which has the same simple name.)
 */
public final class ClientPayloadHandler implements IPayloadHandler<MiscNetworking.DimIdSyncPacket> {
    /**
     * One shared instance; the handler keeps no state of its own.
     */
    private static final ClientPayloadHandler INSTANCE = new ClientPayloadHandler();
    
    private ClientPayloadHandler() {
    }
    
    public static IPayloadHandler<MiscNetworking.DimIdSyncPacket> getInstance() {
        return INSTANCE;
    }
    
    @Override
    public void handle(MiscNetworking.DimIdSyncPacket payload, IPayloadContext context) {
        // The handler may be called off the main thread, so applying the map is queued to the
        // client's main thread.
        context.enqueueWork(payload::handleOnClient);
    }
}
