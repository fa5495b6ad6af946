package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Tuple;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;

/**
 * Raycasts and reach checks against ships that straddle a portal: block shapes are cut at the portal planes, and hit
 * points in plot space are mapped back to world positions.
 */
public final class IPStraddleInteraction {
	
	private record FarHalfRay(SubLevel ship, double[] localPlane) {}
	
	/** The far half a ray is resolved against, paired with its ship so a ray on another ship does not use it. */
	private static final ThreadLocal<FarHalfRay> FAR_HALF_RAY = new ThreadLocal<>();
	/** Nesting depth of rays on this thread that started in plot space. */
	private static final ThreadLocal<int[]> SHIP_RAY = ThreadLocal.withInitial(() -> new int[1]);
	
	private IPStraddleInteraction() {
	}
	
	/**
	 * Runs {@code raycast} with block shapes of {@code ship} cut by {@code localPlane} alone.
	 */
	public static <T> T withFarHalfRay(SubLevel ship, double[] localPlane, Supplier<T> raycast) {
		// The previous value is restored rather than cleared so nested far-half rays on this
		// thread unwind to the outer ray's plane.
		FarHalfRay previous = FAR_HALF_RAY.get();
		FAR_HALF_RAY.set(new FarHalfRay(ship, localPlane));
		try {
			return raycast.get();
		} finally {
			if (previous == null) {
				FAR_HALF_RAY.remove();
			} else {
				FAR_HALF_RAY.set(previous);
			}
		}
	}
	
	/**
	 * Marks a ray that starts in plot space, so its block shapes are left uncut. Returns whether it was marked.
	 */
	public static boolean beginRay(Vec3 from) {
		if (!IPSableCompatHelper.isPlotSpacePosition(from.x, from.z)) {
			return false;
		}
		// A counter rather than a flag, so nested plot-space rays stay marked until the outermost
		// one ends.
		SHIP_RAY.get()[0]++;
		return true;
	}
	
	/**
	 * Must be called with the result of the matching beginRay, or the counter drifts and later
	 * rays stay uncut or get cut.
	 */
	public static void endRay(boolean marked) {
		if (marked) {
			SHIP_RAY.get()[0]--;
		}
	}
	
	/**
	 * The block shape a ray sees on a straddling ship: empty for blocks cut away by the portal planes, trimmed for
	 * blocks crossing a plane, and unchanged otherwise. Fluid shapes are never trimmed.
	 */
	public static VoxelShape raycastShape(Level level, BlockPos pos, VoxelShape shape, boolean fluid) {
		FarHalfRay far = FAR_HALF_RAY.get();
		// With no far half set, rays started in plot space and levels with no straddle cut keep
		// their shapes untouched.
		if (far == null && (SHIP_RAY.get()[0] > 0 || !IPStraddleCut.anyFrom(level))) {
			return shape;
		}
		SubLevel ship = IPStraddleCut.shipAt(level, pos);
		if (ship == null) {
			return shape;
		}
		List<double[]> planes;
		// The far-half plane applies only to its own ship; blocks on any other ship fall back to
		// that ship's source planes.
		if (far != null && far.ship() == ship) {
			planes = List.of(far.localPlane());
		} else {
			planes = IPStraddleCut.sourceLocalPlanes(level, ship, raycastPose(level, ship));
			if (planes.isEmpty()) {
				return shape;
			}
		}
		var crossing = IPStraddleCut.classify(planes, pos);
		if (crossing == null) {
			return shape;
		}
		// A block wholly on the cut side vanishes for the ray, whether it is a fluid or not.
		if (crossing == IPStraddleCut.CUT) {
			return Shapes.empty();
		}
		if (fluid) {
			return shape;
		}
		// Each box of the shape is trimmed separately and the surviving parts are unioned; if
		// every box is trimmed away the result is empty.
		VoxelShape kept = Shapes.empty();
		for (AABB box : shape.toAabbs()) {
			double[] min = new double[]{box.minX, box.minY, box.minZ};
			double[] max = new double[]{box.maxX, box.maxY, box.maxZ};
			if (IPStraddleCut.trimBox(min, max, pos, crossing)) {
				kept = Shapes.or(kept, Shapes.box(min[0], min[1], min[2], max[0], max[1], max[2]));
			}
		}
		return kept;
	}
	
	/**
	 * The pose of a ship in this level: the level's own pose provider if it has one, otherwise the logical pose.
	 */
	public static Pose3dc raycastPose(Level level, SubLevel ship) {
		if (level instanceof LevelPoseProviderExtension provider) {
			return provider.sable$getPose(ship);
		}
		return ship.logicalPose();
	}
	
	/**
	 * The centre of a block as world positions in every dimension it can be reached from: its own dimension, and the
	 * destination of each straddle session of its ship. Blocks not on a ship reach as themselves.
	 */
	public static List<Tuple<ResourceKey<Level>, Vec3>> reachPoints(ServerLevel world, BlockPos pos) {
		Vec3 center = Vec3.atCenterOf(pos);
		List<Tuple<ResourceKey<Level>, Vec3>> points = new ArrayList<>(2);
		SubLevel ship = IPSableCompatHelper.isPlotSpacePosition(center.x, center.z) ? IPStraddleCut.shipAt(world, pos) : null;
		if (ship == null) {
			points.add(new Tuple<>(world.dimension(), center));
			return points;
		}
		// The first point is the block's world position in the ship's own dimension; session
		// destinations are added after it.
		Vec3 worldPos = ship.logicalPose().transformPosition(center);
		points.add(new Tuple<>(world.dimension(), worldPos));
		IPStraddleSessions.forEach(session -> {
			// Only sessions of this ship leaving this world into another dimension add a point, so
			// a block yields one point plus one per such session.
			if (session.ship == ship && session.source == world && session.dest != world) {
				points.add(new Tuple<>(session.dest.dimension(), session.isometry.mapPoint(worldPos)));
			}
		});
		return points;
	}
	
	/** A plot-space location lifted onto the hull, as a world location. */
	public static Vec3 toWorld(Level level, Vec3 location) {
		if (!IPSableCompatHelper.isPlotSpacePosition(location.x, location.z)) {
			return location;
		}
		SubLevel ship = IPStraddleCut.shipAt(level, BlockPos.containing(location));
		// Plot-space locations that belong to no ship are returned unchanged.
		return ship == null ? location : raycastPose(level, ship).transformPosition(location);
	}
}
