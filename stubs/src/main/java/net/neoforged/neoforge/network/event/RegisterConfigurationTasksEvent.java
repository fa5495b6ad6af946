// Stand-in for NeoForge's RegisterConfigurationTasksEvent: the loader is the host and is not rebuilt here; only the
// members this mod calls. Posted on the mod bus for each connection being configured; keeps the tasks registered, which
// whoever plays the host then runs at the connection's server end (NetworkRegistry.startTask).
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;

public class RegisterConfigurationTasksEvent extends Event {
    private final List<ICustomConfigurationTask> tasks = new ArrayList<>();

    /**
     * The listener is dropped; NeoForge keeps it for getListener().
     */
    public RegisterConfigurationTasksEvent(ServerConfigurationPacketListener listener) {
    }

    public void register(ICustomConfigurationTask task) {
        tasks.add(task);
    }

    public List<ICustomConfigurationTask> getTasks() {
        return Collections.unmodifiableList(tasks);
    }
}
