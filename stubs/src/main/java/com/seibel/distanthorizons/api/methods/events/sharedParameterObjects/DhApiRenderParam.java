// Stand-in for Distant Horizons' render parameters (DH's projection and model-view matrices): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

public class DhApiRenderParam {
    public final DhApiMat4f dhProjectionMatrix;
    public final DhApiMat4f dhModelViewMatrix;

    public DhApiRenderParam(DhApiMat4f dhProjectionMatrix, DhApiMat4f dhModelViewMatrix) {
        this.dhProjectionMatrix = dhProjectionMatrix;
        this.dhModelViewMatrix = dhModelViewMatrix;
    }
}
