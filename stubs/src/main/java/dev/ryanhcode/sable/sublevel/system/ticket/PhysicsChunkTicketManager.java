// Stand-in for Sable's PhysicsChunkTicketManager: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.system.ticket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.SectionPos;

public class PhysicsChunkTicketManager {
    private final Map<SectionPos, PhysicsChunkTicket> physicsChunks = new HashMap<>();
}
