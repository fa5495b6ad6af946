// Stand-in for Sable's ClientLevelPlot: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

public class ClientLevelPlot extends LevelPlot {
    public ClientLevelPlot(ClientLevel level, ChunkPos plotPos, int logSize) {
        super(level, plotPos, logSize);
    }
}
