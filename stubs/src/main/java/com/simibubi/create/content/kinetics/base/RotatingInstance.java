// Stand-in for Create's RotatingInstance: the mod is not served by any registry here; only the members this mod calls.
// A Flywheel instance turning about an axis; it holds what is set, nothing is drawn.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.lib.instance.ColoredLitInstance;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class RotatingInstance extends ColoredLitInstance {
    public final Quaternionf rotation = new Quaternionf();
    public final Vector3f rotationAxis = new Vector3f();
    public final Vector3f position = new Vector3f();
    public float rotationalSpeed;
    public float rotationOffset;

    public RotatingInstance setRotationAxis(Vector3f axis) {
        rotationAxis.set(axis);
        return this;
    }

    public RotatingInstance setRotationOffset(float offset) {
        rotationOffset = offset;
        return this;
    }

    public RotatingInstance setPosition(float x, float y, float z) {
        position.set(x, y, z);
        return this;
    }

    public RotatingInstance setRotationalSpeed(float speed) {
        rotationalSpeed = speed;
        return this;
    }
}
