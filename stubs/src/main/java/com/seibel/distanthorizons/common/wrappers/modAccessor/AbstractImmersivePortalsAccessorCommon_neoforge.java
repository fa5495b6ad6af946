// Stand-in for Distant Horizons' accessor for the portal mod (the time of the portal core's last update; -1 before any): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.common.wrappers.modAccessor;

public abstract class AbstractImmersivePortalsAccessorCommon_neoforge {
    public static long lastUpdatedMsTime = -1L;
}
