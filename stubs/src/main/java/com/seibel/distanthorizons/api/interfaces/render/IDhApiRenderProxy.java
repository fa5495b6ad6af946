// Stand-in for Distant Horizons' render proxy interface: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.api.interfaces.render;

import com.seibel.distanthorizons.api.enums.config.EDhApiDepthDirection;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.objects.DhApiResult;

public interface IDhApiRenderProxy {
    DhApiResult<Integer> getDhDepthTextureGlId();

    EDhApiDepthRange getDepthRange();

    EDhApiDepthDirection getDepthDirection();
}
