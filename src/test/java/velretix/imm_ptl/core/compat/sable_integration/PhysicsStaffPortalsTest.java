package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffDragSessionAccessor;
import velretix.imm_ptl.core.compat.mixin_create.MixinPhysicsStaffDragSession_Portals;
import velretix.imm_ptl.core.portal.Portal;

/** Dragging a ship with Simulated's physics staff through a portal. */
class PhysicsStaffPortalsTest {
    /** Simulated's drag session as it is with MixinPhysicsStaffDragSession_Portals and its accessor applied. */
    static class MixedDragSession extends MixinPhysicsStaffDragSession_Portals implements IPPhysicsStaffDragSessionAccessor {
        final UUID player;
        final ServerSubLevel ship;

        MixedDragSession(UUID player, ServerSubLevel ship) {
            this.player = player;
            this.ship = ship;
        }

        @Override
        public UUID ip_getPlayerUUID() {
            return player;
        }

        @Override
        public ServerSubLevel ip_getSubLevel() {
            return ship;
        }

        @Override
        public Vector3d ip_getPlotAnchor() {
            return new Vector3d();
        }

        @Override
        public Vector3d ip_getPlayerRelativeGoal() {
            return new Vector3d();
        }

        @Override
        public Quaterniond ip_getOrientation() {
            return new Quaterniond();
        }

        /** The session's physics tick turning the goal into the ship's frame, through the mixin's wrap. */
        Vector3d goalInShipFrame(Quaterniond shipOrientation, Vector3d goal) throws ReflectiveOperationException {
            Method wrap = MixinPhysicsStaffDragSession_Portals.class.getDeclaredMethod("ip_mapGoal",
                Quaterniond.class, Vector3d.class, Operation.class);
            wrap.setAccessible(true);
            Operation<Vector3d> original = args -> ((Quaterniond) args[0]).transformInverse((Vector3d) args[1]);
            return (Vector3d) wrap.invoke(this, shipOrientation, goal, original);
        }
    }

    @Test
    void theDragGoalOfAShipGrabbedThroughAPortalIsMappedIntoTheShipsWorld() throws Exception {
        boolean active = LoadedFlag.set(IPPhysicsStaffPortals.class, "ACTIVE", true);
        try {
            MinecraftServer server = TestGame.server();
            ServerLevel overworld = server.overworld();
            Portal portal = TestGame.portal(overworld, new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 70.5, 0.5));
            ServerSubLevel ship = Ships.ship(server.getLevel(Level.NETHER), 1, 3, new Vec3(100, 70, -6));
            ServerPlayer player = new ServerPlayer(server, overworld, "Steve");
            player.setPos(new Vec3(0.5, 64, 5.5));
            overworld.addFreshEntity(player);
            // the client's remote call naming the portal it sees the ship through
            CompoundTag link = new CompoundTag();
            link.putUUID(IPPhysicsStaffPortals.LINK_PORTAL, portal.getUUID());
            link.putString(IPPhysicsStaffPortals.LINK_DIM, Level.OVERWORLD.location().toString());
            ListTag links = new ListTag();
            links.add(link);
            CompoundTag chain = new CompoundTag();
            chain.put(IPPhysicsStaffPortals.LINKS, links);
            IPPhysicsStaffPortals.RemoteCallables.grab(player, ship.getUniqueId(), Level.NETHER, chain);

            Vector3d goal = new MixedDragSession(player.getUUID(), ship).goalInShipFrame(new Quaterniond(), new Vector3d(0.5, 65.5, -3.5));

            Vec3 expected = portal.transformPoint(new Vec3(0.5, 65.5, -3.5));
            assertTrue(expected.distanceTo(new Vec3(goal.x, goal.y, goal.z)) < 1e-9, () -> expected + " but was " + goal);
        } finally {
            LoadedFlag.set(IPPhysicsStaffPortals.class, "ACTIVE", active);
        }
    }
}
