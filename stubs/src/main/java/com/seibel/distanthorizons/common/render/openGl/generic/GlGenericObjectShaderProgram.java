// Stand-in for Distant Horizons' generic object shader program (its bind is a mixin target named by string): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.common.render.openGl.generic;

import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;

public class GlGenericObjectShaderProgram extends GlShaderProgram {
    public GlGenericObjectShaderProgram(int id) {
        super(id);
    }
}
