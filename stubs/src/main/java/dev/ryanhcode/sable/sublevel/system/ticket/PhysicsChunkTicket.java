// Stand-in for Sable's PhysicsChunkTicket (keeps a chunk section in a physics world): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.system.ticket;

import net.minecraft.core.SectionPos;

public class PhysicsChunkTicket {
    public PhysicsChunkTicket(SectionPos pos, long lastInhabitedTick, Object owner) {
    }

    public void setLastInhabitedTick(long tick) {
    }
}
