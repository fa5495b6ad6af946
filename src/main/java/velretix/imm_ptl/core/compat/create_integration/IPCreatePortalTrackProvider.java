/*
 * Lets Create trains run through IP portals by telling Create where a track continues on the far
 * side. Create calls findExit, which wraps exitSpot and turns any failure into "no exit". exitSpot
 * finds the portal next to the inbound track and maps that block's centre to the destination
 * level. It then finds a nearby portal block there and walks out of the portal in the track's
 * rotated direction to the first block that is not a portal block. Every dead end logs its reason
 * and returns null.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.contraption.train.PortalTrackProvider;

import java.util.List;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * Registers IP portals as Create portal-tracks: finds the portal a track leads into
 * and the block past the destination portal where the track continues.
 *
 * <p>The destination chunk is loaded so that a missing portal can be told apart from
 * one that is not loaded yet.
 *
 * @see PortalTrackProvider for the semantics of {@code inboundTrack}.
 */
public final class IPCreatePortalTrackProvider implements PortalTrackProvider {
	private static final Logger LOGGER = LogUtils.getLogger();
	
	private static final String TAG = "[IPCreatePortalTracks] ";
	
	/**
	 * Most portal blocks walked through on the far side; a deeper portal gives no exit.
	 */
	private static final int MAX_RUN = 8;
	
	private IPCreatePortalTrackProvider() {}
	
	/**
	 * Catching Throwable means a failed registration only logs an error and leaves portals without
	 * track support.
	 */
	public static void register() {
		try {
			PortalTrackProvider.REGISTRY.register(
				PortalPlaceholderBlock.instance,
				new IPCreatePortalTrackProvider()
			);
			LOGGER.debug("{}registered IP portal as Create portal-track", TAG);
		} catch (Throwable t) {
			LOGGER.error("{}registration failed:", TAG, t);
		}
	}
	
	/**
	 * @return where the track continues past the portal, or {@code null} if it does not
	 */
	@Nullable
	public PortalTrackProvider.Exit findExit(ServerLevel level, BlockFace inboundTrack) {
		// Any error in the lookup is logged and reported to Create as no exit, so it does not
		// propagate into Create's train code.
		try {
			ExitSpot spot = exitSpot(level, inboundTrack);
			return spot == null
				? null
				: new PortalTrackProvider.Exit(spot.level(), new BlockFace(spot.pos(), spot.towardPortal()));
		} catch (Throwable t) {
			LOGGER.error("{}findExit threw:", TAG, t);
			return null;
		}
	}
	
	/**
	 * @param pos          the first block past the destination portal
	 * @param towardPortal the direction from that block back toward the portal
	 */
	public record ExitSpot(ServerLevel level, BlockPos pos, Direction towardPortal) {}
	
	@Nullable
	public static ExitSpot exitSpot(ServerLevel level, BlockFace inboundTrack) {
		BlockPos portalPos = inboundTrack.getConnectedPos();
		Direction inboundFace = inboundTrack.getFace();
		
		Portal portal = findPortalAt(level, portalPos);
		if (portal == null) {
			logNoExit(level, portalPos, "no teleportable IP portal entity there");
			return null;
		}
		
		MinecraftServer server = level.getServer();
		ServerLevel destLevel = server.getLevel(portal.getDestDim());
		if (destLevel == null) {
			logNoExit(level, portalPos, "destination level " + portal.getDestDim().location() + " is not loaded");
			return null;
		}
		
		// Shifting a block coordinate right by 4 floors it to a chunk index: x = -17 gives chunk
		// -2 and x = 17 gives chunk 1.
		BlockPos destPos = BlockPos.containing(portal.transformPoint(Vec3.atCenterOf(portalPos)));
		destLevel.getChunk(destPos.getX() >> 4, destPos.getZ() >> 4);
		
		// The mapped point need not land exactly on a portal block.
		BlockPos destPortalBlock = findPlaceholderNear(destLevel, destPos);
		if (destPortalBlock == null) {
			logNoExit(level, portalPos, "no portal block near " + destPos + " in " + destLevel.dimension().location());
			return null;
		}
		
		// The face normal is mapped as a direction, so the portal's offset does not apply.
		// getNearest snaps the result to one of six directions: (1,0,0) turned to (0.02,0,0.99)
		// becomes SOUTH.
		Vec3 out = portal.transformLocalVec(Vec3.atLowerCornerOf(inboundFace.getNormal()));
		Direction forward = Direction.getNearest(out.x, out.y, out.z);
		// Only a horizontal exit direction is accepted for the track.
		if (forward.getAxis().isVertical()) {
			logNoExit(level, portalPos, "the portal turns a track entering it upright");
			return null;
		}
		
		// Walk forward out of the destination portal blocks.
		BlockPos pos = destPortalBlock;
		// Each step moves one block forward. The first block that is not a portal block is the
		// exit, and its face points back along the opposite direction.
		for (int i = 0; i < MAX_RUN; i++) {
			pos = pos.relative(forward);
			if (destLevel.getBlockState(pos).getBlock() != PortalPlaceholderBlock.instance) {
				// The check applies only within the same level, where the exit could be the very
				// block the track came from.
				if (destLevel == level && pos.equals(inboundTrack.getPos())) {
					logNoExit(level, portalPos, "the portal leads back to the same track");
					return null;
				}
				return new ExitSpot(destLevel, pos, forward.getOpposite());
			}
		}
		logNoExit(level, portalPos, "the portal at " + destPortalBlock + " is more than " + MAX_RUN + " blocks deep");
		return null;
	}
	
	private static void logNoExit(ServerLevel level, BlockPos portalPos, String reason) {
		LOGGER.info("{}no exit for the track at the portal block {} in {}: {}",
			TAG, portalPos, level.dimension().location(), reason);
	}
	
	@Nullable
	private static Portal findPortalAt(ServerLevel level, BlockPos pos) {
		Vec3 center = Vec3.atCenterOf(pos);
		// The search box reaches two blocks past the portal block on every side. Mirrors and
		// ship-mounted portals are filtered out.
		List<Portal> candidates = IPPortalLookup.touching(
			level,
			new AABB(pos).inflate(2.0),
			p -> p.isTeleportable() && !(p instanceof Mirror) && !IPShipPortals.isShipMounted(p)
		);
		
		// A portal whose box, grown by one block, holds the block centre wins, with the nearest
		// origin breaking ties. Otherwise the first candidate the lookup returned is used, however
		// far it is.
		Portal best = null;
		double bestDistSq = Double.MAX_VALUE;
		for (Portal candidate : candidates) {
			boolean contains = candidate.getBoundingBox().inflate(1.0).contains(center);
			double distSq = candidate.getOriginPos().distanceToSqr(center);
			if (contains && distSq < bestDistSq) {
				best = candidate;
				bestDistSq = distSq;
			}
		}
		if (best != null) {
			return best;
		}
		return candidates.isEmpty() ? null : candidates.get(0);
	}
	
	@Nullable
	private static BlockPos findPlaceholderNear(ServerLevel level, BlockPos center) {
		if (level.getBlockState(center).getBlock() == PortalPlaceholderBlock.instance) {
			return center;
		}
		// Each radius scans the whole cube from -radius to radius. The block returned is therefore
		// the first in dx, dy, dz order within the smallest cube that holds one, not necessarily
		// the closest.
		for (int radius = 1; radius <= 5; radius++) {
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dy = -radius; dy <= radius; dy++) {
					for (int dz = -radius; dz <= radius; dz++) {
						BlockPos pos = center.offset(dx, dy, dz);
						if (level.getBlockState(pos).getBlock() == PortalPlaceholderBlock.instance) {
							return pos;
						}
					}
				}
			}
		}
		return null;
	}
}
