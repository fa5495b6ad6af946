// Stand-in for Create Simulated's PhysicsStaffServerHandler (a level's ships being dragged by players): the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.physics_staff;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class PhysicsStaffServerHandler {
    private static final Map<ServerLevel, PhysicsStaffServerHandler> HANDLERS = new WeakHashMap<>();

    private final ServerLevel level;
    private final Map<UUID, DragSession> draggingSessions = new HashMap<>();

    private PhysicsStaffServerHandler(ServerLevel level) {
        this.level = level;
    }

    public static PhysicsStaffServerHandler get(ServerLevel level) {
        return HANDLERS.computeIfAbsent(level, PhysicsStaffServerHandler::new);
    }

    /** The player drags the ship's plot anchor toward a goal relative to the player. */
    public void drag(UUID player, UUID ship, Vector3dc goal, Vector3dc anchor, Quaterniondc orientation) {
        if (SubLevelContainer.getContainer(level).getSubLevel(ship) instanceof ServerSubLevel subLevel) {
            draggingSessions.put(player, new DragSession(player, subLevel, new Vector3d(anchor), new Vector3d(goal), new Quaterniond(orientation)));
        }
    }

    public void stopDragging(UUID player) {
        draggingSessions.remove(player);
    }

    static class DragSession {
        private final UUID playerUUID;
        private final ServerSubLevel subLevel;
        private final Vector3d plotAnchor;
        private final Vector3d playerRelativeGoal;
        private final Quaterniond orientation;

        DragSession(UUID playerUUID, ServerSubLevel subLevel, Vector3d plotAnchor, Vector3d playerRelativeGoal, Quaterniond orientation) {
            this.playerUUID = playerUUID;
            this.subLevel = subLevel;
            this.plotAnchor = plotAnchor;
            this.playerRelativeGoal = playerRelativeGoal;
            this.orientation = orientation;
        }
    }
}
