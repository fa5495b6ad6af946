// Stand-in for Distant Horizons' GL shader program: the mod is not served by any registry here (com.seibel.distanthorizons:api is not on Maven Central); only the members this mod calls.
package com.seibel.distanthorizons.common.render.openGl.glObject.shader;

public class GlShaderProgram {
    /** The GL program name. */
    public final int id;

    public GlShaderProgram(int id) {
        this.id = id;
    }

    /** Sets an int uniform of the bound program; nothing reaches a GPU here. */
    public void setUniform(int location, int value) {
    }
}
