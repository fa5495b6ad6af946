package velretix.imm_ptl.core.portal.global_portals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import de.dravetra.imm_ptl.events.ClientCleanupEvent;
import de.dravetra.imm_ptl.events.ServerCleanupEvent;

import velretix.imm_ptl.core.portal.Portal;

/**
 * The global portals of a level: portals kept here rather than among the level's entities, so they are found from
 * anywhere in the level. The server ticks them after each server tick.
 */
public class GlobalPortalStorage {
    /**
     * The map is not thread-safe by itself; every access goes through the class lock.
     */
    private static final Map<Level, GlobalPortalStorage> STORAGES = new WeakHashMap<>();
    
    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                GlobalPortalStorage storage;
                // The lock is only held for the lookup; the tick runs outside it.
                synchronized (GlobalPortalStorage.class) {
                    storage = STORAGES.get(level);
                }
                if (storage != null) {
                    storage.tick(level);
                }
            }
        });
        // A storage's portals hold its level, so its weak key never lets go: the server's and the client's storages
        // are dropped when their levels are cleaned up.
        NeoForge.EVENT_BUS.addListener(ServerCleanupEvent.class, event -> dropLevels(false));
        NeoForge.EVENT_BUS.addListener(ClientCleanupEvent.class, event -> dropLevels(true));
    }
    
    private static synchronized void dropLevels(boolean clientSide) {
        // Only one side's storages are dropped, since a server and a client level can share the
        // map in one process.
        STORAGES.keySet().removeIf(level -> level.isClientSide == clientSide);
    }
    
    public final List<Portal> data = new ArrayList<>();
    
    public static GlobalPortalStorage get(ServerLevel world) {
        // A server level gets an empty storage on its first call.
        return forLevel(world);
    }
    
    private static synchronized GlobalPortalStorage forLevel(Level level) {
        return STORAGES.computeIfAbsent(level, key -> new GlobalPortalStorage());
    }
    
    /** The level's global portals (a copy); none for a level that has no storage. */
    public static List<Portal> getGlobalPortals(Level world) {
        GlobalPortalStorage storage;
        synchronized (GlobalPortalStorage.class) {
            storage = STORAGES.get(world);
        }
        // A copy, so callers may loop over it while the tick removes entries.
        return storage == null ? List.of() : List.copyOf(storage.data);
    }
    
    /** On the client: the level's global portals as the server last sent them. */
    public static void setClientPortals(Level clientLevel, List<Portal> portals) {
        // Creates the storage if needed; the server's list replaces the old contents wholly.
        GlobalPortalStorage storage = forLevel(clientLevel);
        storage.data.clear();
        // Marked global before they become visible in the storage.
        portals.forEach(portal -> portal.setGlobal(true));
        storage.data.addAll(portals);
    }
    
    private void tick(ServerLevel level) {
        // Loops over a copy so that removed portals can be taken out of data during the loop.
        for (Portal portal : List.copyOf(data)) {
            if (portal.isRemoved()) {
                data.remove(portal);
                continue;
            }
            // Ticked through the level like an ordinary entity, though it is not in the level's
            // entity list.
            level.tickNonPassenger(portal);
        }
    }
}
