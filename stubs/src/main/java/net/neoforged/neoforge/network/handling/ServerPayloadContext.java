// Stand-in for NeoForge's ServerPayloadContext: the loader is the host and is not rebuilt here; only the members this
// mod calls. The context of a payload the server received.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public record ServerPayloadContext(ServerCommonPacketListener listener, ResourceLocation payloadId) implements IPayloadContext {
    @Override
    public ServerPlayer player() {
        if (NetworkRegistry.playerOf(listener) instanceof ServerPlayer player) {
            return player;
        }
        throw new UnsupportedOperationException("No player while the connection is in " + listener.protocol().id());
    }
}
