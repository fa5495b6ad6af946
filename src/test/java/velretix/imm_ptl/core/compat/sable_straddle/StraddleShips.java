/*
 * Builds ships for the straddle tests as Sable sub-levels that hold a row of obsidian blocks in
 * their plot. Each ship is placed in the world by setting its rotation point to its first block
 * and its position to the wanted corner. open makes a straddle session through the session class's
 * private constructor and puts it straight into the private SESSIONS map by reflection, without
 * running the controller's detection. Tests that keep several ships at once pass a different plotX
 * to each one.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.Portal;

/** Ships for the straddle tests, and sessions put in place as the controller would open them. */
final class StraddleShips {
    private StraddleShips() {
    }

    /**
     * A ship of {@code length} obsidian blocks in a row along z in the plot at plotX, posed so its
     * first block's lower corner is at {@code corner}.
     */
    static ServerSubLevel ship(ServerLevel level, int plotX, int length, Vec3 corner) {
        // Allocates with a random id and an identity pose; the pose is set below once the blocks
        // exist.
        ServerSubLevel ship = SubLevelContainer.getContainer(level).allocateSubLevel(UUID.randomUUID(), plotX, 0, new Pose3d());
        ChunkPos chunk = ship.getPlot().getChunkMin();
        BlockPos base = new BlockPos(chunk.getMinBlockX(), 64, chunk.getMinBlockZ());
        for (int k = 0; k < length; k++) {
            // Lays the blocks along +z from base, so block k occupies plot z = base + k.
            level.setBlock(base.offset(0, 0, k), Blocks.OBSIDIAN.defaultBlockState(), 3);
        }
        // Registers the plot's chunk holder for the chunk that holds the blocks.
        ship.getPlot().addChunkHolder(ship.getPlot().toLocal(chunk),
            PlotChunkHolder.create(level, chunk, ship.getPlot().getLightEngine(), level.getChunkAt(base)), true);
        // With the rotation point at the first block, the position becomes where that block's
        // lower corner appears. For example, a corner of (0, 65, 4) puts the first block at z 4 to
        // 5.
        ship.logicalPose().rotationPoint().set(base.getX(), base.getY(), base.getZ());
        moveTo(ship, corner);
        return ship;
    }

    static void moveTo(ServerSubLevel ship, Vec3 corner) {
        // Changes only the position; the rotation point and orientation stay as they are.
        ship.logicalPose().position().set(corner.x, corner.y, corner.z);
    }

    /** A live session of the ship on the portal, as IPStraddleSessions.openOrRefresh registers it. */
    @SuppressWarnings("unchecked")
    static IPStraddleSessions.Session open(ServerSubLevel ship, Portal portal, @Nullable IPShipPortalAnchors.Mount mount)
        throws ReflectiveOperationException {
        ServerLevel source = (ServerLevel) portal.level();
        var key = new IPStraddleSessions.Key(ship.getUniqueId(), portal.getUUID());
        // The parameter types must match the declared constructor exactly, or the lookup fails.
        Constructor<IPStraddleSessions.Session> constructor = IPStraddleSessions.Session.class.getDeclaredConstructor(
            IPStraddleSessions.Key.class, ServerSubLevel.class, Portal.class, ServerLevel.class, ServerLevel.class,
            IPPortalIsometry.class, Vec3.class, IPShipPortalAnchors.Mount.class);
        constructor.setAccessible(true);
        // The destination level is looked up from the portal's destination dimension, and the
        // normal is reversed as in the detector tests.
        IPStraddleSessions.Session session = constructor.newInstance(key, ship, portal, source,
            source.getServer().getLevel(portal.getDestDim()), IPPortalIsometry.of(portal), portal.getNormal().scale(-1), mount);
        Field sessions = IPStraddleSessions.class.getDeclaredField("SESSIONS");
        sessions.setAccessible(true);
        ((Map<IPStraddleSessions.Key, IPStraddleSessions.Session>) sessions.get(null)).put(key, session);
        return session;
    }
}
