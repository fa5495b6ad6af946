// Stand-in for NeoForge's ClientPayloadContext: the loader is the host and is not rebuilt here; only the members this
// mod calls. The context of a payload the client received; its player is the client's own.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public record ClientPayloadContext(ClientCommonPacketListener listener, ResourceLocation payloadId) implements IPayloadContext {
    @Override
    public Player player() {
        Player player = NetworkRegistry.playerOf(listener);
        if (player == null) {
            throw new UnsupportedOperationException("No player while the connection is in " + listener.protocol().id());
        }
        return player;
    }
}
