// Stand-in for Distant Horizons' server level base: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

public abstract class AbstractDhServerLevel {
    protected final IServerLevelWrapper serverLevelWrapper;

    protected AbstractDhServerLevel(IServerLevelWrapper serverLevelWrapper) {
        this.serverLevelWrapper = serverLevelWrapper;
    }

    public IServerLevelWrapper getServerLevelWrapper() {
        return serverLevelWrapper;
    }
}
