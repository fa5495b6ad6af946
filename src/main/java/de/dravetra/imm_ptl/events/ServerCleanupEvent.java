/*
 * Bus event carrying a MinecraftServer, which is fixed at construction in a public final field.
 */
package de.dravetra.imm_ptl.events;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerCleanupEvent extends Event {
    public final MinecraftServer server;
    
    public ServerCleanupEvent(MinecraftServer server) {
        this.server = server;
    }
}
