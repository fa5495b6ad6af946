// Stand-in for Distant Horizons' terrain shader program (its frame index fields; fillUniformData is a mixin target named by string): the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.common.render.openGl.terrain;

import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;

public class GlDhTerrainShaderProgram_neoforge extends GlShaderProgram {
    private int frameIndexMod8;
    public int uFrameMod8 = -1;

    public GlDhTerrainShaderProgram_neoforge(int id) {
        super(id);
    }
}
