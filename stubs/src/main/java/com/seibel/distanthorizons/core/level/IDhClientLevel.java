// Stand-in for Distant Horizons' client level interface: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.level;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

public interface IDhClientLevel {
    IClientLevelWrapper getClientLevelWrapper();
}
