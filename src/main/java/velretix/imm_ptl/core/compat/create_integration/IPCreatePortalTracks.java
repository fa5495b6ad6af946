package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.AllTags;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.Collection;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

// Links Create tracks through portals. A straight track placed against a
// portal placeholder becomes a portal track; it is bound to a track at the
// other end of the portal, or waits for one to appear there.
public final class IPCreatePortalTracks {
	
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String TAG = "[IPCreatePortalTracks] ";
	
	// marks the portal tracks made here, so that other portal tracks are
	// left alone
	private static final String OWN = "ip_aeronautics:own_portal_track";
	
	private IPCreatePortalTracks() {
	}
	
	// for a straight track facing a portal placeholder: links it with a
	// track at the other end, or leaves it waiting for one. Returns whether
	// the track faces a portal.
	public static boolean connect(ServerLevel level, BlockPos pos, BlockState state) {
		// Only the two straight shapes along X or Z can face a portal.
		TrackShape shape = state.getValue(TrackBlock.SHAPE);
		Direction.Axis axis = shape == TrackShape.XO ? Direction.Axis.X
			: shape == TrackShape.ZO ? Direction.Axis.Z
			: null;
		if (axis == null) {
			return false;
		}
		
		for (Direction.AxisDirection sign : Direction.AxisDirection.values()) {
			Direction toPortal = Direction.get(sign, axis);
			if (level.getBlockState(pos.relative(toPortal)).getBlock()
				!= PortalPlaceholderBlock.instance) {
				continue;
			}
			
			IPCreatePortalTrackProvider.ExitSpot spot =
				IPCreatePortalTrackProvider.exitSpot(level, new BlockFace(pos, toPortal));
			BlockState other = spot == null ? null : spot.level().getBlockState(spot.pos());
			// A track on the far side is bound only if it is straight along the portal axis or one
			// of our unbound waiting portal tracks.
			if (spot != null && isLinkable(spot.level(), spot.pos(), other, spot.towardPortal())) {
				link(level, pos, state, toPortal, spot, other);
			}
			else {
				bridge(level, pos, state, toPortal);
			}
			// Stops at the first side with a placeholder; a track between two portals is handled
			// for one only.
			return true;
		}
		
		return false;
	}
	
	// a straight track along the portal's axis, or one of our portal tracks
	// facing the portal that is not bound yet
	private static boolean isLinkable(
		ServerLevel level, BlockPos pos, BlockState state, Direction towardPortal
	) {
		if (!(state.getBlock() instanceof TrackBlock)) {
			return false;
		}
		TrackShape shape = state.getValue(TrackBlock.SHAPE);
		if (shape == (towardPortal.getAxis() == Direction.Axis.X ? TrackShape.XO : TrackShape.ZO)) {
			return true;
		}
		return shape == TrackShape.asPortal(towardPortal)
			&& isOwn(level, pos)
			&& level.getBlockEntity(pos) instanceof TrackBlockEntity track
			&& track.boundLocation == null;
	}
	
	// nothing to link with yet: the track becomes a portal track that waits
	// for a track at the other end
	private static void bridge(ServerLevel level, BlockPos pos, BlockState state, Direction toPortal) {
		level.setBlock(
			pos,
			state.setValue(TrackBlock.SHAPE, TrackShape.asPortal(toPortal))
				.setValue(TrackBlock.HAS_BE, true),
			3
		);
		if (level.getBlockEntity(pos) instanceof TrackBlockEntity track) {
			track.getPersistentData().putBoolean(OWN, true);
			track.setChanged();
		}
		LOGGER.info(
			TAG + "the track at {} in {} reaches into the portal, waiting for a track at the other end",
			pos, level.dimension().location()
		);
	}
	
	// turns both tracks into portal tracks and binds them to each other
	private static void link(
		ServerLevel level, BlockPos pos, BlockState state, Direction toPortal,
		IPCreatePortalTrackProvider.ExitSpot spot, BlockState other
	) {
		level.setBlock(
			pos,
			state.setValue(TrackBlock.SHAPE, TrackShape.asPortal(toPortal)).setValue(TrackBlock.HAS_BE, true),
			3
		);
		BlockState otherBridge = other.setValue(TrackBlock.SHAPE, TrackShape.asPortal(spot.towardPortal()))
			.setValue(TrackBlock.HAS_BE, true);
		// Equal states mean the far track was already in the portal shape with a block entity, so
		// setBlock changes nothing and causes no update.
		boolean otherWasBridge = other == otherBridge;
		spot.level().setBlock(spot.pos(), otherBridge, 3);
		
		// Both block entities must exist after the state change; otherwise shapes change but
		// nothing is bound.
		if (!(level.getBlockEntity(pos) instanceof TrackBlockEntity near)
			|| !(spot.level().getBlockEntity(spot.pos()) instanceof TrackBlockEntity far)) {
			return;
		}
		near.bind(spot.level().dimension(), spot.pos());
		far.bind(level.dimension(), pos);
		near.getPersistentData().putBoolean(OWN, true);
		far.getPersistentData().putBoolean(OWN, true);
		near.setChanged();
		far.setChanged();
		
		// the far track was already a portal track, so its state did not
		// change; tick it so it picks up the new binding
		if (otherWasBridge) {
			spot.level().scheduleTick(spot.pos(), otherBridge.getBlock(), 1);
		}
		
		LOGGER.info(
			TAG + "linked the tracks at {} in {} and {} in {} through the portal",
			pos, level.dimension().location(), spot.pos(), spot.level().dimension().location()
		);
	}
	
	// called while Create walks the track graph: for one of our bound portal
	// tracks, joins the node locations of both ends and forces nodes there
	public static void onGraphWalk(
		ServerLevel level, BlockPos pos, BlockState state,
		Collection<TrackNodeLocation.DiscoveredLocation> found
	) {
		// Only bound portal tracks of ours whose partner is in this same dimension and not handed
		// to the teleporter logic; other ends are joined elsewhere.
		if (!(state.getBlock() instanceof TrackBlock block)
			|| !state.getValue(TrackBlock.HAS_BE)
			|| !state.getValue(TrackBlock.SHAPE).isPortal()
			|| !(level.getBlockEntity(pos) instanceof TrackBlockEntity track)
			|| track.boundLocation == null
			|| !track.boundLocation.getFirst().equals(level.dimension())
			|| !track.getPersistentData().getBoolean(OWN)
			|| IPCreateTeleportersTrains.isLeftToIt(track)) {
			return;
		}
		BlockPos boundPos = track.boundLocation.getSecond();
		BlockState boundState = level.getBlockState(boundPos);
		if (!AllTags.AllBlockTags.TRACKS.matches(boundState)
			|| !(boundState.getBlock() instanceof TrackBlock boundBlock)) {
			return;
		}
		
		TrackNodeLocation face = face(level, block, pos, state);
		TrackNodeLocation boundFace = face(level, boundBlock, boundPos, boundState);
		IPCreatePortalEdges.add(face, boundFace);
		for (TrackNodeLocation.DiscoveredLocation location : found) {
			// Forcing nodes at both faces keeps the graph from merging the joined edge into a
			// longer straight one.
			if (location.equals(face) || location.equals(boundFace)) {
				location.forceNode();
			}
		}
	}
	
	// node location half a track axis away from the block centre, raised
	// by the track's elevation
	private static TrackNodeLocation face(
		ServerLevel level, TrackBlock block, BlockPos pos, BlockState state
	) {
		Vec3 center = Vec3.atBottomCenterOf(pos)
			.add(0, block.getElevationAtCenter(level, pos, state), 0);
		return new TrackNodeLocation(
			block.getTrackAxes(level, pos, state).getFirst().scale(0.5).add(center)
		).in(level);
	}
	
	// a portal block was placed: straight tracks facing it along the axis
	// get a tick to check for the portal
	public static void onPortalBlockPlaced(ServerLevel level, BlockPos pos, Direction.Axis axis) {
		// Tracks run only horizontally, so a vertical axis has no track to face.
		if (axis.isVertical()) {
			return;
		}
		for (Direction.AxisDirection sign : Direction.AxisDirection.values()) {
			BlockPos track = pos.relative(Direction.get(sign, axis));
			BlockState state = level.getBlockState(track);
			if (state.getBlock() instanceof TrackBlock
				&& !state.getValue(TrackBlock.SHAPE).isPortal()) {
				level.scheduleTick(track, state.getBlock(), 1);
			}
		}
	}
	
	// the partner of a portal track was removed. Returns false for portal
	// tracks not made here; our own ones wait for a new partner.
	public static boolean onPartnerRemoved(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof TrackBlock)
			|| !state.getValue(TrackBlock.SHAPE).isPortal()) {
			// A track that is no longer a portal track needs nothing; true means it is handled.
			return true;
		}
		if (!isOwn(level, pos)) {
			return false;
		}
		waitAgain(level, pos, state);
		return true;
	}
	
	// the portal in front of one of our tracks is gone: unbinds both ends
	// and returns the straight state to put back; null for other tracks
	@Nullable
	public static BlockState onPortalLost(ServerLevel level, BlockPos pos, BlockState state) {
		if (!isOwn(level, pos)
			|| !(level.getBlockEntity(pos) instanceof TrackBlockEntity track)) {
			return null;
		}
		unlinkPartner(level, pos, track);
		clear(track);
		track.getPersistentData().remove(OWN);
		LOGGER.info(
			TAG + "the portal at the track at {} in {} is gone: an ordinary track again",
			pos, level.dimension().location()
		);
		return straight(state);
	}
	
	private static boolean isOwn(ServerLevel level, BlockPos pos) {
		return level.getBlockEntity(pos) instanceof TrackBlockEntity track
			&& track.getPersistentData().getBoolean(OWN);
	}
	
	/**
	 * Does nothing when unbound, when the partner's level or chunk is not loaded, or when the
	 * partner points elsewhere.
	 */
	private static void unlinkPartner(ServerLevel level, BlockPos pos, TrackBlockEntity track) {
		if (track.boundLocation == null) {
			return;
		}
		// only a loaded partner that is still bound back to this track
		ServerLevel otherLevel = level.getServer().getLevel(track.boundLocation.getFirst());
		BlockPos otherPos = track.boundLocation.getSecond();
		if (otherLevel == null || !otherLevel.isLoaded(otherPos)) {
			return;
		}
		BlockState other = otherLevel.getBlockState(otherPos);
		if (other.getBlock() instanceof TrackBlock
			&& other.getValue(TrackBlock.SHAPE).isPortal()
			&& isOwn(otherLevel, otherPos)
			&& otherLevel.getBlockEntity(otherPos) instanceof TrackBlockEntity otherTrack
			&& otherTrack.boundLocation != null
			&& otherTrack.boundLocation.getSecond().equals(pos)
			&& otherTrack.boundLocation.getFirst().equals(level.dimension())) {
			waitAgain(otherLevel, otherPos, other);
		}
	}
	
	// drops the binding and lets the track look for a partner on its next tick
	private static void waitAgain(ServerLevel level, BlockPos pos, BlockState state) {
		if (level.getBlockEntity(pos) instanceof TrackBlockEntity track) {
			clear(track);
		}
		// The tick lets the block recheck the portal and rerun connect.
		level.scheduleTick(pos, state.getBlock(), 1);
		LOGGER.info(
			TAG + "the portal track at {} in {} waits for a track at the other end again",
			pos, level.dimension().location()
		);
	}
	
	private static void clear(TrackBlockEntity track) {
		track.boundLocation = null;
		IPCreateTeleportersTrains.untag(track);
		track.setChanged();
	}
	
	// the straight shape along the portal track's axis
	private static BlockState straight(BlockState portalTrack) {
		// The dominant horizontal component of the first axis picks X or Z.
		Vec3 axis = portalTrack.getValue(TrackBlock.SHAPE).getAxes().getFirst();
		return portalTrack.setValue(
			TrackBlock.SHAPE,
			Math.abs(axis.x) > Math.abs(axis.z) ? TrackShape.XO : TrackShape.ZO
		);
	}
}
