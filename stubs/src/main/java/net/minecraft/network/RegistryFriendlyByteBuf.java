// Stand-in for Minecraft's RegistryFriendlyByteBuf (with NeoForge's connection type): the game is the host and is not
// rebuilt here; only the members this mod calls. A FriendlyByteBuf that also carries the registries and the
// connection type of the connection it is read from or written to.
package net.minecraft.network;

import java.util.function.Function;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;
import net.neoforged.neoforge.network.connection.ConnectionType;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;
    private final ConnectionType connectionType;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess, ConnectionType connectionType) {
        super(source);
        this.registryAccess = registryAccess;
        this.connectionType = connectionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess, ConnectionType connectionType) {
        return buf -> new RegistryFriendlyByteBuf(buf, registryAccess, connectionType);
    }
}
