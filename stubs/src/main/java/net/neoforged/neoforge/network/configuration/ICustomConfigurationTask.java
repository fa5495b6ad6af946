// Stand-in for NeoForge's ICustomConfigurationTask: the loader is the host and is not rebuilt here; only the members
// this mod calls. A step of a connection's configuration that starts by sending payloads to the client.
package net.neoforged.neoforge.network.configuration;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;

public interface ICustomConfigurationTask extends ConfigurationTask {
    void run(Consumer<CustomPacketPayload> sender);
}
