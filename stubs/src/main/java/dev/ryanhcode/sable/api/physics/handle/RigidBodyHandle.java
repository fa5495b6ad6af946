// Stand-in for Sable's RigidBodyHandle: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** The physics body of a ship; its velocity is the ship's latest velocity. */
public class RigidBodyHandle {
    private final ServerSubLevel subLevel;

    private RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        return new RigidBodyHandle(subLevel);
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(subLevel.latestLinearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(subLevel.latestAngularVelocity);
    }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        subLevel.latestLinearVelocity.add(linear);
        subLevel.latestAngularVelocity.add(angular);
    }
}
