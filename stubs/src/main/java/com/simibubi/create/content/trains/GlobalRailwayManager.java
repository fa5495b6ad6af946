// Stand-in for Create's GlobalRailwayManager: the mod is not served by any registry here; only the members this mod calls or names as mixin targets. The trains by id, one manager for the server and one for the client.
package com.simibubi.create.content.trains;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.world.level.LevelAccessor;

public class GlobalRailwayManager {
    public Map<UUID, Train> trains = new HashMap<>();
    private GlobalRailwayManager client;

    /** The client's manager for a client level, else this one. */
    public GlobalRailwayManager sided(LevelAccessor level) {
        // Null gives this one; Create's gives the client's.
        if (level instanceof net.minecraft.world.level.Level l && l.isClientSide()) {
            if (client == null) {
                client = new GlobalRailwayManager();
            }
            return client;
        }
        return this;
    }
}
