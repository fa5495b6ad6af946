// Stand-in for Distant Horizons' render wrapper interface: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.core.wrapperInterfaces.minecraft;

import com.seibel.distanthorizons.core.util.math.DhVec3d;

public interface IMinecraftRenderWrapper {
    DhVec3d getCameraExactPosition();
}
