// Stand-in for Distant Horizons' saved GL state (its stencil fields; saveState is a mixin target named by string): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.common.render.openGl.glObject;

public class GLState {
    public boolean stencil;
    public int stencilFunc;
    public int stencilRef;
    public int stencilMask;
}
