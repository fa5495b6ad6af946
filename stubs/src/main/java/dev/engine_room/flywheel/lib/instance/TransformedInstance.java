// Stand-in for Flywheel's TransformedInstance (an instance placed by a matrix): the mod is not served by any registry here; only the members this mod calls or implements. The matrix computes for real.
package dev.engine_room.flywheel.lib.instance;

import org.joml.Matrix4f;

public class TransformedInstance extends ColoredLitInstance {
    public final Matrix4f pose = new Matrix4f();

    public TransformedInstance setIdentityTransform() {
        pose.identity();
        return this;
    }

    public TransformedInstance translate(float x, float y, float z) {
        pose.translate(x, y, z);
        return this;
    }
}
