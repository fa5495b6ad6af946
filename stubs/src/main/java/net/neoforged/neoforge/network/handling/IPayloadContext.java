// Stand-in for NeoForge's IPayloadContext: the loader is the host and is not rebuilt here; only the members this mod
// calls. What a payload handler knows of where the payload came from; replies go back the same connection.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public interface IPayloadContext {
    ICommonPacketListener listener();

    /** The player of the receiving end; there is none while a connection is being configured. */
    Player player();

    default PacketFlow flow() {
        return listener().flow();
    }

    default ConnectionProtocol protocol() {
        return listener().protocol();
    }

    default void reply(CustomPacketPayload payload) {
        listener().send(payload);
    }

    /** Closes the connection (the in-process one is dropped); the reason is what the other end would be shown. */
    default void disconnect(Component reason) {
        NetworkRegistry.disconnect(listener(), reason);
    }

    /** On the server while configuring: ends the current task, which must be of this type (NetworkRegistry.startTask). */
    default void finishCurrentTask(ConfigurationTask.Type type) {
        NetworkRegistry.finishCurrentTask(listener(), type);
    }

    /** Runs the task on the game thread; payloads are handled on it here, so the task runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        try {
            task.run();
            return CompletableFuture.completedFuture(null);
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }
}
