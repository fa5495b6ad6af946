// Stand-in for Create Simulated's PhysicsStaffClientHandler (the local player's drag): the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.physics_staff;

import java.util.UUID;

import dev.ryanhcode.sable.sublevel.SubLevel;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class PhysicsStaffClientHandler {
    private ClientDragSession dragSession;
    private final Object2ObjectMap<UUID, PhysicsBeam> beams = new Object2ObjectOpenHashMap<>();

    public ClientDragSession getDragSession() {
        return dragSession;
    }

    /** What the player drags: a point of a ship at a distance, held at an orientation. */
    public static class ClientDragSession {
        private final SubLevel dragSubLevel;
        private final Vector3d dragLocalAnchor;
        private final Quaterniond dragOrientation;
        private double distance;

        public ClientDragSession(SubLevel dragSubLevel, Vector3d dragLocalAnchor, Quaterniond dragOrientation, double distance) {
            this.dragSubLevel = dragSubLevel;
            this.dragLocalAnchor = dragLocalAnchor;
            this.dragOrientation = dragOrientation;
            this.distance = distance;
        }

        public SubLevel dragSubLevel() {
            return dragSubLevel;
        }

        public Vector3d dragLocalAnchor() {
            return dragLocalAnchor;
        }

        public Quaterniond dragOrientation() {
            return dragOrientation;
        }

        public double distance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }
    }

    static class PhysicsBeam {
        private Vec3 end;
        private Vec3 previousEnd;
        private Vec3 serverEnd;
    }
}
