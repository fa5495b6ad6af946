// Stand-in for Minecraft's ServerConfigurationPacketListener: the game is the host and is not rebuilt here; only the
// members this mod calls. The server's end of a connection while it is being configured.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerConfigurationPacketListener extends ServerCommonPacketListener {
    @Override
    default ConnectionProtocol protocol() {
        return ConnectionProtocol.CONFIGURATION;
    }
}
