// Stand-in for Distant Horizons' depth range enum: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiDepthRange {
    NEG_ONE_TO_POS_ONE,
    ZERO_TO_POS_ONE
}
