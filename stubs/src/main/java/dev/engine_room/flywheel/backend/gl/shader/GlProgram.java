// Stand-in for Flywheel's GlProgram (a linked GL shader program): the mod is not served by any registry here; only the members this mod calls or names as mixin targets. There is no GL here: a program knows the
// uniforms its source declares and holds the values set on them.
package dev.engine_room.flywheel.backend.gl.shader;

import java.util.ArrayList;
import java.util.List;

public class GlProgram {
    private final List<String> uniforms;

    public GlProgram(List<String> uniforms) {
        this.uniforms = new ArrayList<>(uniforms);
    }

    /** The uniform's location, or -1 when the program has no such uniform. */
    public int getUniformLocation(String uniform) {
        return uniforms.indexOf(uniform);
    }
}
