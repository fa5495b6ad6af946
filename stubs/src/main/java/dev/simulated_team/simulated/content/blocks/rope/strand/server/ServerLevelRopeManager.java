// Stand-in for Create Simulated's ServerLevelRopeManager (a level's ropes): the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public class ServerLevelRopeManager {
    private static final Map<ServerLevel, ServerLevelRopeManager> MANAGERS = new WeakHashMap<>();

    private final Map<UUID, ServerRopeStrand> strands = new LinkedHashMap<>();

    public static ServerLevelRopeManager getOrCreate(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, l -> new ServerLevelRopeManager());
    }

    public Collection<ServerRopeStrand> getAllStrands() {
        return strands.values();
    }

    public void addStrand(ServerRopeStrand strand) {
        strands.put(strand.getUUID(), strand);
    }

    public void removeStrand(UUID id) {
        strands.remove(id);
    }
}
