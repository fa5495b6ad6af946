// Stand-in for Distant Horizons' depth direction enum (the depth value where nothing was drawn): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiDepthDirection {
    NEAR_ZERO_FAR_ONE(1.0f),
    NEAR_ONE_FAR_ZERO(0.0f);

    /** The depth buffer value of the far plane. */
    public final float farDepth;

    EDhApiDepthDirection(float farDepth) {
        this.farDepth = farDepth;
    }
}
