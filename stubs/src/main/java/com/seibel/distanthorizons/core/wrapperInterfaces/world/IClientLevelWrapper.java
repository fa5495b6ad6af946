// Stand-in for Distant Horizons' client level wrapper interface: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

public interface IClientLevelWrapper {
}
