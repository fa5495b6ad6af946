/*
 * Runs a server and a joined client in one process to check the client's mirror of a straddle
 * session. A session mounted on a carrier ship is opened directly, and IPStraddleSync.tick sends
 * it to the client. The mirrored portal id, origin and isometry are then compared with the
 * server's portal. A client copy of the carrier allocated 2 blocks higher moves the mirrored
 * origin with it. Closing the session and syncing again empties the per-ship list, while one
 * render session remains. The finally block disconnects and clears the client level.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.Portal;

/** A server and a client in one process: the client's copy of the server's straddle sessions. */
class IPStraddleSyncTest {
    static void assertClose(Vec3 expected, Vec3 actual) {
        assertTrue(expected.distanceTo(actual) < 1e-9, () -> "expected " + expected + " but was " + actual);
    }

    @Test
    void clientMirrorsASessionBegunMountedAndEndedByTheServer() throws Exception {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, "Steve");
        level.addFreshEntity(player);
        ClientGamePacketListener clientEnd = TestGame.joinClient(player);
        Minecraft client = Minecraft.getInstance();
        ClientLevel clientLevel = client.level;
        // Fires the client login event so client-side listeners set up as they would on a real
        // login.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(client.player));
        try {
            // the portal rides on a carrier ship at (0, 64, 0) that carries the source side
            Portal portal = TestGame.portal(level, new Vec3(0.5, 65.5, 0.5), new Vec3(0.5, 40.5, 0.5));
            ServerSubLevel carrier = StraddleShips.ship(level, 1, 1, new Vec3(0, 64, 0));
            ServerSubLevel ship = StraddleShips.ship(level, 0, 3, new Vec3(0, 65, -1));
            var key = StraddleShips.open(ship, portal, new IPShipPortalAnchors.Mount(carrier, true)).key;
            // Sessions reach the client only through this sync tick, so the mirror is read after
            // it.
            IPStraddleSync.tick(server);

            List<IPStraddleClientSessions.Session> mirrored = IPStraddleClientSessions.ofShip(ship.getUniqueId());
            assertEquals(1, mirrored.size());
            assertEquals(portal.getUUID(), mirrored.get(0).portal());
            assertClose(new Vec3(0.5, 65.5, 0.5), mirrored.get(0).origin());
            // Compares the mirrored isometry with the portal's own transform at a sample point.
            assertClose(portal.transformPoint(new Vec3(0, 66, -2)), mirrored.get(0).isometry().mapPoint(new Vec3(0, 66, -2)));

            // the client's copy of the carrier has moved up by 2: the mounted opening moves with it
            Pose3d carrierPose = new Pose3d(carrier.logicalPose());
            carrierPose.position().add(0, 2, 0);
            // The client container gets the carrier under the same id and plot coordinates but
            // with the raised pose.
            ClientSubLevel clientCarrier = SubLevelContainer.getContainer(clientLevel).allocateSubLevel(carrier.getUniqueId(),
                carrier.getPlot().plotPos.x, carrier.getPlot().plotPos.z, carrierPose);
            // The origin's y goes from 65.5 to 65.5 + 2 = 67.5.
            assertClose(new Vec3(0.5, 67.5, 0.5), IPStraddleClientSessions.ofShip(ship.getUniqueId()).get(0).origin());

            IPStraddleSessions.close(key, "test");
            // A second sync sends the closing to the client.
            IPStraddleSync.tick(server);
            assertTrue(IPStraddleClientSessions.ofShip(ship.getUniqueId()).isEmpty());
            // an ended session is still drawn for a moment
            assertEquals(1, IPStraddleClientSessions.renderSessionsInto(Level.NETHER).size());
            // Removes the client carrier allocated above.
            clientCarrier.markRemoved();
        } finally {
            NetworkRegistry.disconnect(clientEnd);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player));
            // Clearing the client level after logging out leaves no client world for later tests.
            client.clearClientLevel(null);
        }
    }
}
