// Stand-in for Minecraft's ClientConfigurationPacketListener: the game is the host and is not rebuilt here; only the
// members this mod calls. The client's end of a connection while it is being configured.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientConfigurationPacketListener extends ClientCommonPacketListener {
    @Override
    default ConnectionProtocol protocol() {
        return ConnectionProtocol.CONFIGURATION;
    }
}
