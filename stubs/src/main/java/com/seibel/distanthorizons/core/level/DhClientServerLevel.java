// Stand-in for Distant Horizons' singleplayer level (its getClientLevelWrapper is a mixin target named by string): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IServerLevelWrapper;

public class DhClientServerLevel extends AbstractDhServerLevel {
    public DhClientServerLevel(IServerLevelWrapper serverLevelWrapper) {
        super(serverLevelWrapper);
    }
}
