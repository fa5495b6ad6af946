/*
 * Checks that Simulated's physics staff, with the portal mixins applied, can grab a ship seen
 * through a portal and drag it on that side. The test starts a server with a joined client and
 * builds an overworld-to-nether portal with a ship behind it. It mirrors the portal and ship on
 * the client, then calls the client handler mixin's methods in the order the woven onItemUsed
 * reaches them: pick, picked ship, drag started, after item used. The server half is checked
 * through MixedDragSession, whose mapped goal must match the portal's own transform. The ACTIVE
 * flag is forced on for the test and restored, with the client torn down, in the finally block.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffDragSessionAccessor;
import velretix.imm_ptl.core.compat.mixin_create.MixinPhysicsStaffClientHandler_Portals;
import velretix.imm_ptl.core.compat.mixin_create.MixinPhysicsStaffDragSession_Portals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/** Dragging a ship with Simulated's physics staff through a portal. */
class PhysicsStaffPortalsTest {
    /** Simulated's drag session as it is with MixinPhysicsStaffDragSession_Portals and its accessor applied. */
    static class MixedDragSession extends MixinPhysicsStaffDragSession_Portals implements IPPhysicsStaffDragSessionAccessor {
        /**
         * The only state the accessor reports; the UUID and ship are handed back exactly as given.
         */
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

        /**
         * Each call returns a fresh zero vector or identity quaternion, so nothing a caller does
         * to the result carries over to the next call.
         */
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
            // getDeclaredMethod with setAccessible reaches the handler whatever its access; the
            // parameter types listed must match its signature exactly, or NoSuchMethodException is
            // thrown.
            Method wrap = MixinPhysicsStaffDragSession_Portals.class.getDeclaredMethod("ip_mapGoal",
                Quaterniond.class, Vector3d.class, Operation.class);
            wrap.setAccessible(true);
            // The operation being wrapped: args[0] is the orientation and args[1] the goal. JOML's
            // transformInverse rotates the goal by the inverse orientation in place and returns
            // it.
            Operation<Vector3d> original = args -> ((Quaterniond) args[0]).transformInverse((Vector3d) args[1]);
            return (Vector3d) wrap.invoke(this, shipOrientation, goal, original);
        }
    }

    @Test
    void aShipPickedThroughAPortalIsGrabbedAndDraggedThroughIt() throws Exception {
        // set initialises the class before writing, so its static initialiser cannot later
        // overwrite the forced value; the old value is kept for the finally block.
        boolean active = LoadedFlag.set(IPPhysicsStaffPortals.class, "ACTIVE", true);
        MinecraftServer server = TestGame.server();
        ServerLevel overworld = server.overworld();
        ServerLevel nether = server.getLevel(Level.NETHER);
        ServerPlayer player = TestGame.player(server, overworld);
        overworld.addFreshEntity(player);
        TestGame.ClientEnd clientEnd = TestGame.joinClient(player);
        Minecraft client = Minecraft.getInstance();
        // The login event is posted as on a real join so its listeners run first; the matching
        // LoggingOut is posted in finally.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(client.player));
        try {
            // a rigid portal facing the player, its placeholder in the opening, and a ship behind it in the nether
            Portal portal = TestGame.portal(overworld, new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 70.5, 0.5));
            BlockPos placeholder = new BlockPos(0, 65, 0);
            overworld.setBlockAndUpdate(placeholder, PortalPlaceholderBlock.instance.defaultBlockState());
            // The blocks run from z -6 to -3 on the nether side, on the line of sight through the
            // destination at z 0.5.
            ServerSubLevel ship = Ships.ship(nether, 1, 3, new Vec3(100, 70, -6));
            // the client's copies: the portal's chunk and the portal, the ship's plot chunk and the ship
            ClientLevel clientNether = ClientWorldLoader.getWorld(Level.NETHER);
            TestGame.sendChunk(overworld, placeholder, client.level);
            TestGame.sendChunk(nether, Ships.base(ship), clientNether);
            // The client copy takes the server portal's UUID, origin and destination, with axes
            // along x and y, width 2 and height 3, so a client-side pick can pass through it.
            Portal seen = Portal.ENTITY_TYPE.create(client.level);
            seen.setUUID(portal.getUUID());
            seen.setOriginPos(portal.getOriginPos());
            seen.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3);
            seen.setDestination(Level.NETHER, portal.getDestPos());
            client.level.addEntity(seen);
            // The client sub-level takes the server ship's id, plot position and pose, so the
            // client-side lookup resolves to the same ship.
            ClientSubLevel clientShip = SubLevelContainer.getContainer(clientNether).allocateSubLevel(ship.getUniqueId(),
                ship.getPlot().plotPos.x, ship.getPlot().plotPos.z, ship.logicalPose());
            // With yaw 180 the player at z 5.5 looks toward negative z, through the opening at z
            // 0.5.
            client.player.setPos(new Vec3(0.5, 64, 5.5));
            client.player.setYRot(180);

            // onItemUsed as woven: the game's pick stops at the placeholder, the ship behind the portal is picked instead
            MixinPhysicsStaffClientHandler_Portals handler = new MixinPhysicsStaffClientHandler_Portals();
            // The game's own pick stops on the placeholder's south face at z 1; the mixin has to
            // carry the ray on through the portal.
            Operation<HitResult> gamePick = args -> new BlockHitResult(new Vec3(0.5, 65.6, 1), Direction.SOUTH, placeholder, false);
            BlockHitResult hit = (BlockHitResult) TestGame.handler(null, MixinPhysicsStaffClientHandler_Portals.class, "ip_pick",
                client.player, PhysicsStaffItem.RANGE, 1.0F, false, gamePick);
            // Looking toward negative z, the first block hit is the ship's third one (z -4 to -3),
            // the one nearest the portal, hence base offset 2.
            assertEquals(Ships.base(ship).offset(0, 0, 2), hit.getBlockPos());
            // Sable's own lookup finds no ship at a point on the overworld side, so the match has
            // to come from the mixin resolving across the portal.
            Operation<ClientSubLevel> noShip = args -> null;
            assertSame(clientShip, TestGame.handler(null, MixinPhysicsStaffClientHandler_Portals.class, "ip_pickedShip",
                Sable.HELPER, hit.getLocation(), noShip));
            // The session Simulated would hold after a grab is written into the handler's field,
            // so ip_dragStarted sees a drag under way on this instance.
            Field session = MixinPhysicsStaffClientHandler_Portals.class.getDeclaredField("dragSession");
            session.setAccessible(true);
            session.set(handler, new PhysicsStaffClientHandler.ClientDragSession(clientShip,
                JOMLConversion.toJOML(hit.getLocation()), new Quaterniond(), 5));
            TestGame.handler(handler, MixinPhysicsStaffClientHandler_Portals.class, "ip_dragStarted", clientShip,
                hit.getBlockPos(), client.player, InteractionHand.MAIN_HAND, new CallbackInfo("startDraggingSubLevel", false));
            TestGame.handler(null, MixinPhysicsStaffClientHandler_Portals.class, "ip_afterItemUsed", new CallbackInfo("onItemUsed", false));

            // the grab reached the server: the drag's goal is mapped through the portal into the ship's world
            Vector3d goal = new MixedDragSession(player.getUUID(), ship).goalInShipFrame(new Quaterniond(), new Vector3d(0.5, 65.5, -3.5));
            Vec3 expected = portal.transformPoint(new Vec3(0.5, 65.5, -3.5));
            // The tolerance of 1e-9 allows for floating-point error in the portal transform.
            assertTrue(expected.distanceTo(new Vec3(goal.x, goal.y, goal.z)) < 1e-9, () -> expected + " but was " + goal);
            IPPhysicsStaffPortalsClient.onDragStarted(null, clientShip, client.player);
        } finally {
            // The cleanup runs even when an assertion fails, so later tests see the flag and
            // client as they were.
            LoadedFlag.set(IPPhysicsStaffPortals.class, "ACTIVE", active);
            NetworkRegistry.disconnect(clientEnd);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player));
            client.clearClientLevel(null);
        }
    }
}
