// Stand-in for Distant Horizons' server level wrapper: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.common.wrappers.world;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

import net.minecraft.server.level.ServerLevel;

public class ServerLevelWrapper_neoforge implements IServerLevelWrapper {
    private final ServerLevel level;

    public ServerLevelWrapper_neoforge(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getWrappedMcObject() {
        return level;
    }
}
