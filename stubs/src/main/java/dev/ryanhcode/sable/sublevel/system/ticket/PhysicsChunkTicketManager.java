// Stand-in for Sable's PhysicsChunkTicketManager: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.system.ticket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.SectionPos;

public class PhysicsChunkTicketManager {
    private final Map<SectionPos, PhysicsChunkTicket> physicsChunks = new HashMap<>();

    /** Whether the chunk is loaded, so that its blocks can take part in physics. */
    public static boolean isChunkLoadedEnough(net.minecraft.server.level.ServerLevel level, int x, int z) {
        return level.getChunkSource().hasChunk(x, z);
    }
}
