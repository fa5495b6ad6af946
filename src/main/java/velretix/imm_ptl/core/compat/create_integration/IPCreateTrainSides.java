package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.mixin_create.IPCarriageAccessor;

// Create keeps a carriage's entity copies one per dimension. While a carriage straddles a portal
// link, its copies are instead recorded under side keys, which name the portal face on each side
// of the link, so that one copy runs on each side.
public final class IPCreateTrainSides {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String TAG = "[IPTrainSides] ";
	
	private static final String NAMESPACE = "ip_aeronautics";
	// Side keys are paths below this prefix.
	private static final String PREFIX = "train_side/";
	
	// Extra reach beyond the spacing when searching the route for a portal.
	private static final double SEARCH_MARGIN = 20;
	private static final double MAX_MENDING_STRESS = 3.5;
	
	private IPCreateTrainSides() {
	}
	
	public record Crossing(
		TrackNode rear,
		TrackNode front,
		ResourceKey<Level> rearKey,
		ResourceKey<Level> frontKey,
		ResourceKey<Level> dimension
	) {
		boolean sameEdge(@Nullable Crossing other) {
			return other != null && other.rear == rear && other.front == front;
		}
	}
	
	// The crossing state derived for a carriage.
	public static final class State {
		// Whether prepare has run for this carriage.
		boolean prepared;
		boolean conflictLogged;
		@Nullable
		Crossing crossing;
		final Map<TrackNode, ResourceKey<Level>> sides = new IdentityHashMap<>();
		final Map<TrackNode, TrackNodeLocation> scoped = new IdentityHashMap<>();
	}
	
	// The side key naming this portal face.
	public static ResourceKey<Level> sideKey(TrackNodeLocation face) {
		ResourceLocation dimension = face.dimension.location();
		return ResourceKey.create(
			Registries.DIMENSION,
			ResourceLocation.fromNamespaceAndPath(
				NAMESPACE,
				PREFIX + face.getX() + "/" + face.getY() + "/" + face.getZ()
					+ "/" + face.yOffsetPixels + "/" + dimension.getNamespace() + "/" + dimension.getPath()
			)
		);
	}
	
	public static boolean isSide(@Nullable ResourceKey<Level> key) {
		return key != null
			&& key.location().getNamespace().equals(NAMESPACE) && key.location().getPath().startsWith(PREFIX);
	}
	
	// The dimension a side key lies in; any other key is returned as it is.
	public static ResourceKey<Level> realDimension(ResourceKey<Level> key) {
		if (!isSide(key)) {
			return key;
		}
		String[] parts = parts(key);
		return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(parts[4], parts[5]));
	}
	
	// The portal face a side key names.
	public static TrackNodeLocation face(ResourceKey<Level> key) {
		String[] parts = parts(key);
		CompoundTag tag = new CompoundTag();
		tag.putInt("X", Integer.parseInt(parts[0]));
		tag.putInt("Y", Integer.parseInt(parts[1]));
		tag.putInt("Z", Integer.parseInt(parts[2]));
		tag.putInt("YO", Integer.parseInt(parts[3]));
		// The face is rebuilt through NBT so that TrackNodeLocation reads its own fields; its
		// dimension is set afterwards from the key.
		TrackNodeLocation face = TrackNodeLocation.read(tag, null);
		face.dimension = realDimension(key);
		return face;
	}
	
	// The side key of the nearest portal face of a dimension within reach of a point.
	@Nullable
	public static ResourceKey<Level> faceKeyNear(ResourceKey<Level> dimension, Vec3 at, double within) {
		TrackNodeLocation best = null;
		// Distances are compared squared, so the reach is squared once here.
		double bestDistance = within * within;
		for (TrackNodeLocation face : IPCreatePortalEdges.faces()) {
			double distance = face.getLocation().distanceToSqr(at);
			if (dimension.equals(face.dimension) && distance < bestDistance) {
				best = face;
				bestDistance = distance;
			}
		}
		return best == null ? null : sideKey(best);
	}
	
	// x, y, z, y offset, dimension namespace, and the dimension path, which may itself contain slashes.
	private static String[] parts(ResourceKey<Level> key) {
		// The split limit of 6 keeps any slashes in the dimension path inside the last part; a key
		// with fewer parts leaves the array short.
		return key.location().getPath().substring(PREFIX.length()).split("/", 6);
	}
	
	public static State state(Carriage carriage) {
		return ((IPTrainSidesHolder) carriage).ip_trainSides();
	}
	
	public static boolean isCrossing(@Nullable Carriage carriage) {
		return carriage != null && state(carriage).crossing != null;
	}
	
	@Nullable
	public static Crossing crossingOf(@Nullable Carriage carriage) {
		return carriage == null ? null : state(carriage).crossing;
	}
	
	// Derives this carriage's crossing from the train graph and reconciles its records accordingly.
	public static void prepare(Carriage carriage) {
		State state = state(carriage);
		Crossing previous = state.crossing;
		
		// Without any portal edges and no crossing to undo there is nothing to derive, and
		// prepared stays false so the next call tries again.
		if (previous == null && !IPCreatePortalEdges.any()) {
			return;
		}
		
		if (carriage.train == null || carriage.train.graph == null) {
			return;
		}
		// Marked before the work so that ensurePrepared, called from within, does not recurse.
		state.prepared = true;
		
		List<TravellingPoint> points = points(carriage);
		
		// True for the points sitting beyond the portal.
		Map<TravellingPoint, Boolean> past = new IdentityHashMap<>();
		Crossing found = findCrossing(carriage, points, past);
		
		// Sides and scoped copies are rebuilt on every call; scoped copies would otherwise keep
		// the side of an earlier crossing.
		state.sides.clear();
		state.scoped.clear();
		if (found != null) {
			for (TravellingPoint point : points) {
				state.sides.put(point.node1, Boolean.TRUE.equals(past.get(point)) ? found.frontKey : found.rearKey);
			}
		}
		
		// The records are only moved when the crossed edge changes.
		boolean changed = found == null ? previous != null : !found.sameEdge(previous);
		if (changed) {
			if (previous != null) {
				// The old crossing is ended before the new one starts, so its side record is back
				// under the plain dimension before start looks for it.
				end(carriage, previous);
			}
			state.crossing = found;
			if (found != null) {
				start(carriage, found);
			}
		}
		// Set again outside the branch so an unchanged crossing still takes the fresh node objects
		// of the found one.
		state.crossing = found;
		
		// Runs every time, even without a change, so client records keep following the keys the
		// server gives.
		followServerKeys(carriage, found);
	}
	
	// Whether the records may be handled: without a graph, not while any of them is under a side key.
	public static boolean canManageEntities(Carriage carriage) {
		if (carriage.train != null && carriage.train.graph != null) {
			return true;
		}
		for (ResourceKey<Level> key : entities(carriage).keySet()) {
			if (isSide(key)) {
				return false;
			}
		}
		return true;
	}
	
	static void ensurePrepared(Carriage carriage) {
		if (!state(carriage).prepared) {
			prepare(carriage);
		}
	}
	
	// How far a bogey whose two points sit on different sides of a crossing is stretched, capped;
	// NaN where no such split applies.
	public static double splitBogeyStress(CarriageBogey bogey, double wheelSpacing) {
		Carriage carriage = bogey.carriage;
		if (carriage == null || carriage.train == null || carriage.train.graph == null || carriage.train.derailed) {
			return Double.NaN;
		}
		ensurePrepared(carriage);
		if (isCrossing(carriage)) {
			ResourceKey<Level> leading = pointKey(carriage, bogey.leading());
			ResourceKey<Level> trailing = pointKey(carriage, bogey.trailing());
			if (leading == null || leading.equals(trailing)) {
				return Double.NaN;
			}
		} else {
			return Double.NaN;
		}
		// The search reaches twice the margin past the wheel spacing, so a stretched or compressed
		// bogey is still found.
		double limit = wheelSpacing + SEARCH_MARGIN * 2;
		double distance = trackDistance(carriage.train.graph, bogey.trailing(), bogey.leading(), limit);
		if (Double.isNaN(distance)) {
			// The other direction, counted negative.
			distance = -trackDistance(carriage.train.graph, bogey.leading(), bogey.trailing(), limit);
		}
		// With no route either way there is nothing to measure, so no stress is applied.
		if (Double.isNaN(distance)) {
			return 0;
		}
		// A positive result means the points sit closer than the spacing, a negative one farther
		// apart. For example, spacing 4 and distance 2 give 2; spacing 4 and distance -1 give the
		// cap of 3.5.
		return Math.min(wheelSpacing - distance, MAX_MENDING_STRESS);
	}
	
	// How far along the graph 'to' sits from 'from', NaN when no route is found within the limit.
	private static double trackDistance(TrackGraph graph, TravellingPoint from, TravellingPoint to, double limit) {
		if (from.edge == null || to.edge == null || from.node1 == null || to.node1 == null) {
			return Double.NaN;
		}
		List<Step> path = path(graph, from, to, limit);
		// The last step's start plus the target's position along its edge is the distance from
		// 'from' to 'to'.
		return path == null ? Double.NaN : path.getLast().start() + to.position;
	}
	
	private static List<TravellingPoint> points(Carriage carriage) {
		List<TravellingPoint> points = new ArrayList<>(4);
		for (CarriageBogey bogey : carriage.bogeys) {
			if (bogey != null) {
				points.add(bogey.leading());
				points.add(bogey.trailing());
			}
		}
		return points;
	}
	
	// The single portal link on the route between the carriage's ends, if any; marks in 'past'
	// which points lie beyond it.
	@Nullable
	private static Crossing findCrossing(Carriage carriage, List<TravellingPoint> points, Map<TravellingPoint, Boolean> past) {
		TrackGraph graph = carriage.train.graph;
		if (graph == null) {
			return null;
		}
		for (TravellingPoint point : points) {
			if (point.edge == null || point.node1 == null || point.node2 == null) {
				return null;
			}
		}
		TravellingPoint front = carriage.getLeadingPoint();
		TravellingPoint rear = carriage.getTrailingPoint();
		double reach = carriage.bogeySpacing + IPCreateTrainSides.SEARCH_MARGIN;
		// If neither end is near a portal face the route cannot hold a portal link, and the route
		// search is skipped.
		if (!nearFace(graph, front, reach) && !nearFace(graph, rear, reach)) {
			return null;
		}
		List<Step> path = path(graph, rear, front, reach);
		if (path == null) {
			// The route may run the other way.
			path = path(graph, front, rear, reach);
		}
		if (path == null) {
			return null;
		}
		
		int portalIndex = -1;
		for (int i = 0; i < path.size(); i++) {
			TrackEdge edge = path.get(i).edge;
			if (edge.isInterDimensional()) {
				// A crossing covers exactly one link; a route with a second inter-dimensional
				// edge, or one not registered as a link, yields no crossing.
				if (portalIndex >= 0 || !IPCreatePortalEdges.isLink(edge.node1.getLocation(), edge.node2.getLocation())) {
					// Two portals on the route, or an inter-dimensional edge that is not a portal link.
					return null;
				}
				portalIndex = i;
			}
		}
		if (portalIndex < 0) {
			return null;
		}
		
		Step portal = path.get(portalIndex);
		for (TravellingPoint point : points) {
			// A point whose edge is not on the route is placed by which portal node it is closer to.
			int index = -1;
			for (int i = 0; i < path.size(); i++) {
				if (path.get(i).from == point.node1 && path.get(i).to == point.node2) {
					index = i;
					break;
				}
			}
			if (index < 0) {
				Vec3 at = point.getPosition(graph);
				// Nearer the far portal node counts as past the portal; a tie counts as before it.
				index = at.distanceToSqr(portal.to.getLocation().getLocation()) < at.distanceToSqr(portal.from.getLocation().getLocation()) ? portalIndex + 1 : portalIndex;
			}
			// Points on the portal edge itself count as before the portal.
			past.put(point, index > portalIndex);
		}
		
		TrackNodeLocation rearFace = portal.from.getLocation();
		TrackNodeLocation frontFace = portal.to.getLocation();
		// The rear face's dimension is the crossing's dimension, the one the carriage's plain
		// record lies under.
		return new Crossing(portal.from, portal.to, sideKey(rearFace), sideKey(frontFace), rearFace.dimension);
	}
	
	// Whether a point is within reach of any portal face.
	private static boolean nearFace(TrackGraph graph, TravellingPoint point, double reach) {
		Vec3 at = point.getPosition(graph);
		for (TrackNodeLocation face : IPCreatePortalEdges.faces()) {
			if (face.getLocation().distanceToSqr(at) < reach * reach) {
				return true;
			}
		}
		return false;
	}
	
	// A step of a shortest route search that gives up beyond a distance limit.
	private record Step(TrackNode from, TrackNode to, TrackEdge edge, double start, @Nullable Step parent) {
	}
	
	@Nullable
	private static List<Step> path(TrackGraph graph, TravellingPoint from, TravellingPoint to, double limit) {
		PriorityQueue<Step> queue = new PriorityQueue<>(Comparator.comparingDouble(Step::start));
		Set<TrackEdge> visited = new HashSet<>();
		// The first step starts at minus the point's position, so distances are measured from the
		// point itself rather than from node1. For example, a point 3 blocks along a 10-block edge
		// gives a first step from -3 to 7.
		queue.add(new Step(from.node1, from.node2, from.edge, -from.position, null));
		while (!queue.isEmpty()) {
			Step step = queue.poll();
			// Each edge is expanded once; since the queue pops the smallest start first, the first
			// visit is the shortest.
			if (step.start() > limit || !visited.add(step.edge())) {
				continue;
			}
			// A step matches the target only when walked in the target's own direction; the small
			// tolerance lets a target just behind the step's start still count, since start can be
			// negative on the first edge.
			if (step.from() == to.node1 && step.to() == to.node2 && step.start() + to.position >= -1e-5) {
				List<Step> path = new ArrayList<>();
				for (Step s = step; s != null; s = s.parent()) {
					path.add(0, s);
				}
				return path;
			}
			double end = step.start() + step.edge().getLength();
			// An edge whose far end lies beyond the limit is not expanded, so the search stays
			// bounded to the reach around the start point.
			if (end > limit) {
				continue;
			}
			Map<TrackNode, TrackEdge> next = graph.getConnectionsFrom(step.to());
			if (next == null) {
				continue;
			}
			for (Map.Entry<TrackNode, TrackEdge> entry : next.entrySet()) {
				// Going straight back to the node just left is excluded, as is any turn the track
				// does not allow.
				if (entry.getKey() != step.from() && step.edge().canTravelTo(entry.getValue())) {
					queue.add(new Step(step.to(), entry.getKey(), entry.getValue(), end, step));
				}
			}
		}
		return null;
	}
	
	// Moves the record of the crossing's dimension to the side key its copy belongs to.
	private static void start(Carriage carriage, Crossing crossing) {
		Map<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entities = entities(carriage);
		// Stale client side records are dropped first so they do not block the move below.
		dropEmptySides(entities, crossing);
		Carriage.DimensionalCarriageEntity real = entities.get(crossing.dimension);
		if (real == null) {
			return;
		}
		// The side the server gave the copy wins; otherwise the side whose portal node is nearer to the anchor.
		ResourceKey<Level> given = serverKey(real, crossing.dimension);
		ResourceKey<Level> key = given != null && (given.equals(crossing.frontKey) || given.equals(crossing.rearKey))
			? given
			: real.positionAnchor != null && real.positionAnchor.distanceToSqr(crossing.front.getLocation().getLocation())
				< real.positionAnchor.distanceToSqr(crossing.rear.getLocation().getLocation())
			? crossing.frontKey
			: crossing.rearKey;
		Carriage.DimensionalCarriageEntity there = entities.get(key);
		// A different live copy already on that side keeps its place; the plain record is then
		// left as it is.
		if (there != null && there != real && live(there)) {
			LOGGER.warn(
				"[IPTrainSides] carriage {} starts crossing at {}, but its side {} already has a copy; leaving its record",
				carriage.id, crossing.rear.getLocation().getLocation(), key.location()
			);
			return;
		}
		// The record is moved, not copied, so the plain dimension has no record during the
		// crossing.
		entities.remove(crossing.dimension);
		entities.put(key, real);
		setSide(real, key);
		LOGGER.info(
			"[IPTrainSides] carriage {} starts crossing the portal at {} within {}; its copy is on side {} ({})",
			carriage.id, crossing.rear.getLocation().getLocation(), crossing.dimension.location(), key.location(),
			describeRecords(carriage)
		);
	}
	
	// Moves one side record back to the crossing's dimension, unless that dimension already has a live copy.
	private static void end(Carriage carriage, Crossing crossing) {
		Map<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entities = entities(carriage);
		Carriage.DimensionalCarriageEntity real = entities.get(crossing.dimension);
		// A live copy already under the plain dimension means nothing needs to move back.
		if (real != null && live(real)) {
			return;
		}
		TrackGraph graph = carriage.train != null ? carriage.train.graph : null;
		TravellingPoint front = carriage.getLeadingPoint();
		Vec3 at = graph != null && front.edge != null ? front.getPosition(graph) : null;
		ResourceKey<Level> best = null;
		double bestRank = Double.MAX_VALUE;
		for (Map.Entry<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entry : entities.entrySet()) {
			Carriage.DimensionalCarriageEntity dce = entry.getValue();
			if (!isSide(entry.getKey()) || dce == null || !realDimension(entry.getKey()).equals(crossing.dimension)) {
				continue;
			}
			double distance = at != null && dce.positionAnchor != null
				? dce.positionAnchor.distanceToSqr(at) : Double.MAX_VALUE / 2;
			// A copy the server placed in the plain dimension comes first, then live copies by
			// distance, then the rest.
			double rank = crossing.dimension.equals(serverKey(dce, crossing.dimension))
				? -1 : live(dce) ? distance : Double.MAX_VALUE / 2 + Math.min(distance, Double.MAX_VALUE / 4);
			if (best == null || rank < bestRank) {
				best = entry.getKey();
				bestRank = rank;
			}
		}
		if (best == null) {
			return;
		}
		// Only the best side record returns; any other side record stays under its side key.
		Carriage.DimensionalCarriageEntity survivor = entities.remove(best);
		entities.put(crossing.dimension, survivor);
		setSide(survivor, crossing.dimension);
		LOGGER.info(
			"[IPTrainSides] carriage {} has crossed the portal at {} within {}; the copy of side {} carries on ({})",
			carriage.id, crossing.rear.getLocation().getLocation(), crossing.dimension.location(), best.location(),
			describeRecords(carriage)
		);
	}
	
	// Drops the side records, other than this crossing's, whose client copy has been removed.
	private static void dropEmptySides(Map<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entities, Crossing crossing) {
		Iterator<Map.Entry<ResourceKey<Level>, Carriage.DimensionalCarriageEntity>> iterator = entities.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entry = iterator.next();
			CarriageContraptionEntity copy = entry.getValue() == null ? null : entry.getValue().entity.get();
			if (isSide(entry.getKey())
				&& !entry.getKey().equals(crossing.rearKey) && !entry.getKey().equals(crossing.frontKey)
				&& copy != null && copy.level().isClientSide() && copy.isRemoved()
			) {
				iterator.remove();
			}
		}
	}
	
	// On the client, the key the server gave a live copy, or the given dimension when it gave none.
	@Nullable
	private static ResourceKey<Level> serverKey(Carriage.DimensionalCarriageEntity dce, ResourceKey<Level> dimension) {
		CarriageContraptionEntity copy = dce.entity.get();
		if (copy == null || copy.isRemoved() || !copy.level().isClientSide()) {
			return null;
		}
		ResourceKey<Level> given = givenKey(copy);
		return given != null ? given : dimension;
	}
	
	// On the client, moves records to the keys the server gave their copies.
	private static void followServerKeys(Carriage carriage, @Nullable Crossing crossing) {
		Map<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entities = entities(carriage);
		// Moves are gathered first and done afterwards, since changing the map while iterating
		// over it would fail.
		List<Carriage.DimensionalCarriageEntity> moving = null;
		List<ResourceKey<Level>> targets = null;
		for (Map.Entry<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entry : entities.entrySet()) {
			// The target is the key the server gave the copy, defaulting to the record's plain
			// dimension.
			ResourceKey<Level> target = entry.getValue() == null ? null : serverKey(entry.getValue(), realDimension(entry.getKey()));
			// Without a crossing only plain dimensions are followed; with one, only its two sides.
			if (target == null || target.equals(entry.getKey())
				|| (crossing == null ? isSide(target) : !target.equals(crossing.rearKey) && !target.equals(crossing.frontKey))
			) {
				continue;
			}
			if (moving == null) {
				moving = new ArrayList<>(2);
				targets = new ArrayList<>(2);
			}
			moving.add(entry.getValue());
			targets.add(target);
		}
		if (moving == null) {
			return;
		}
		for (int i = 0; i < moving.size(); i++) {
			Carriage.DimensionalCarriageEntity dce = moving.get(i);
			ResourceKey<Level> target = targets.get(i);
			ResourceKey<Level> current = keyOfRecord(carriage, dce);
			Carriage.DimensionalCarriageEntity there = entities.get(target);
			// A record already moved or removed by an earlier move in this loop is skipped.
			if (current == null || there == dce) {
				continue;
			}
			// If the target already holds a copy the server put there, two copies claim one key;
			// the first time is logged and neither moves.
			if (there != null && target.equals(serverKey(there, realDimension(target)))) {
				if (!state(carriage).conflictLogged) {
					state(carriage).conflictLogged = true;
					LOGGER.warn(
						"[IPTrainSides] client: carriage {}: two copies on {} ({})",
						carriage.id, target.location(), describeRecords(carriage)
					);
				}
				continue;
			}
			entities.remove(current);
			if (there != null) {
				// A record displaced from the target takes the moved record's old key, so no
				// record is lost.
				entities.put(current, there);
			}
			entities.put(target, dce);
			CarriageContraptionEntity copy = dce.entity.get();
			LOGGER.info(
				"[IPTrainSides] client: carriage {}: copy {} moved from {} to {}, as the server has it",
				carriage.id, copy == null ? "?" : copy.getId(), current.location(), target.location()
			);
		}
	}
	
	static String describeRecords(Carriage carriage) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entry : entities(carriage).entrySet()) {
			Carriage.DimensionalCarriageEntity dce = entry.getValue();
			CarriageContraptionEntity copy = dce == null ? null : dce.entity.get();
			if (text.length() > 0) {
				text.append("; ");
			}
			text.append(isSide(entry.getKey()) ? "side " + face(entry.getKey()).getLocation() : entry.getKey().location())
				.append(": copy ").append(copy == null ? "none"
					: copy.getId() + (copy.isRemoved() ? " (removed)" : "") + " given '" + ((IPCarriageSideHolder) copy).ip_getTrainSide() + "' at " + copy.position())
				.append(" anchor ").append(dce == null ? null : dce.positionAnchor);
		}
		return text.toString();
	}
	
	private static boolean live(Carriage.DimensionalCarriageEntity dce) {
		CarriageContraptionEntity copy = dce.entity.get();
		return copy != null && !copy.isRemoved();
	}
	
	private static Map<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entities(Carriage carriage) {
		return ((IPCarriageAccessor) carriage).ip_getEntities();
	}
	
	// A node's location as this carriage sees it: during a crossing, a copy whose dimension is the
	// side key the node lies on.
	public static TrackNodeLocation located(Carriage carriage, TrackNode node, TrackNodeLocation actual) {
		ensurePrepared(carriage);
		State state = state(carriage);
		if (state.crossing == null) {
			return actual;
		}
		ResourceKey<Level> side = state.sides.get(node);
		if (side == null) {
			return actual;
		}
		// The scoped copy is made once per node and reused until the next prepare clears it.
		return state.scoped.computeIfAbsent(node, n -> {
			TrackNodeLocation scoped = TrackNodeLocation.read(actual.write(null), null);
			scoped.dimension = side;
			return scoped;
		});
	}
	
	// The side key of a point during a crossing, else the dimension of its node.
	@Nullable
	public static ResourceKey<Level> pointKey(Carriage carriage, TravellingPoint point) {
		if (point.node1 == null) {
			return null;
		}
		State state = state(carriage);
		ResourceKey<Level> side = state.crossing == null ? null : state.sides.get(point.node1);
		return side != null ? side : point.node1.getLocation().dimension;
	}
	
	// During a crossing, null for a bogey whose points sit on different sides.
	@Nullable
	public static ResourceKey<Level> bogeyDimension(CarriageBogey bogey, @Nullable ResourceKey<Level> stock) {
		Carriage carriage = bogey.carriage;
		if (stock != null && carriage != null && state(carriage).crossing != null) {
			ResourceKey<Level> leading = pointKey(carriage, bogey.leading());
			ResourceKey<Level> trailing = pointKey(carriage, bogey.trailing());
			// A bogey split across the two sides has no single dimension.
			return leading != null && leading.equals(trailing) ? stock : null;
		}
		return stock;
	}
	
	// During a crossing, the side key of the bogey's leading point.
	@Nullable
	public static ResourceKey<Level> bogeySide(CarriageBogey bogey, @Nullable ResourceKey<Level> dimension) {
		Carriage carriage = bogey.carriage;
		if (dimension != null && carriage != null && state(carriage).crossing != null) {
			return pointKey(carriage, bogey.leading());
		}
		return dimension;
	}
	
	// The side record standing in for the crossing's dimension when that has no record of its own,
	// preferring one with a live copy.
	@Nullable
	public static Carriage.DimensionalCarriageEntity sideRecordFor(Carriage carriage, ResourceKey<Level> dimension) {
		Crossing crossing = state(carriage).crossing;
		if (crossing == null || isSide(dimension) || !crossing.dimension.equals(dimension)) {
			return null;
		}
		Map<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entities = entities(carriage);
		// The dimension's own record comes first whenever it exists.
		if (entities.containsKey(dimension)) {
			return null;
		}
		Carriage.DimensionalCarriageEntity fallback = null;
		for (ResourceKey<Level> key : List.of(crossing.rearKey, crossing.frontKey)) {
			Carriage.DimensionalCarriageEntity dce = entities.get(key);
			if (dce != null && live(dce)) {
				return dce;
			}
			if (fallback == null) {
				fallback = dce;
			}
		}
		return fallback;
	}
	
	// The record holding a copy, else the carriage's record for the side the copy was given.
	@Nullable
	public static Carriage.DimensionalCarriageEntity recordOf(@Nullable Carriage carriage, CarriageContraptionEntity entity) {
		if (carriage == null) {
			return null;
		}
		for (Carriage.DimensionalCarriageEntity dce : entities(carriage).values()) {
			if (dce != null && dce.entity.get() == entity) {
				return dce;
			}
		}
		ResourceKey<Level> given = givenKey(entity);
		// getDimensional may create a record for the given side; existingRecordOf avoids that.
		return given != null ? carriage.getDimensional(given) : null;
	}
	
	// Like recordOf, but never creates a record.
	@Nullable
	public static Carriage.DimensionalCarriageEntity existingRecordOf(@Nullable Carriage carriage, CarriageContraptionEntity entity) {
		if (carriage == null) {
			return null;
		}
		Map<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entities = entities(carriage);
		for (Carriage.DimensionalCarriageEntity dce : entities.values()) {
			if (dce != null && dce.entity.get() == entity) {
				return dce;
			}
		}
		ResourceKey<Level> given = givenKey(entity);
		// Without a given side the copy's level dimension is looked up.
		return entities.get(given != null ? given : entity.level().dimension());
	}
	
	// On the client, whether a copy without a side should wait because the record of its
	// dimension already holds another live copy.
	public static boolean waitsForSide(CarriageContraptionEntity entity, @Nullable UUID trainId, int carriageIndex) {
		if (entity.getCarriage() != null || trainId == null || !entity.level().isClientSide()
			|| givenKey(entity) != null || !IPCreatePortalEdges.any()) {
			return false;
		}
		Train train = Create.RAILWAYS.sided(entity.level()).trains.get(trainId);
		if (train == null || carriageIndex < 0 || carriageIndex >= train.carriages.size()) {
			return false;
		}
		Carriage carriage = train.carriages.get(carriageIndex);
		if (carriage == null) {
			return false;
		}
		Carriage.DimensionalCarriageEntity there = entities(carriage).get(entity.level().dimension());
		CarriageContraptionEntity holder = there == null ? null : there.entity.get();
		return holder != null && holder != entity && !holder.isRemoved();
	}
	
	public static boolean isSideCopy(@Nullable CarriageContraptionEntity entity) {
		return entity != null && isSide(keyOf(entity));
	}
	
	// The key a copy is recorded under, else the side it was given, else its level's dimension.
	public static ResourceKey<Level> keyOf(CarriageContraptionEntity entity) {
		Carriage carriage = entity.getCarriage();
		if (carriage != null) {
			for (Map.Entry<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entry : entities(carriage).entrySet()) {
				if (entry.getValue() != null && entry.getValue().entity.get() == entity) {
					return entry.getKey();
				}
			}
		}
		ResourceKey<Level> given = givenKey(entity);
		return given != null ? given : entity.level().dimension();
	}
	
	// The side key stored on a copy, if any.
	@Nullable
	private static ResourceKey<Level> givenKey(CarriageContraptionEntity entity) {
		String side = ((IPCarriageSideHolder) entity).ip_getTrainSide();
		if (side == null || side.isEmpty()) {
			return null;
		}
		ResourceLocation location = ResourceLocation.tryParse(side);
		return location == null ? null : ResourceKey.create(Registries.DIMENSION, location);
	}
	
	// Stores the side key on a server-side copy; an empty string for a plain dimension.
	public static void setSide(Carriage.DimensionalCarriageEntity dce, ResourceKey<Level> key) {
		CarriageContraptionEntity copy = dce.entity.get();
		// Only the server writes the side; clients read it back through givenKey.
		if (copy != null && !copy.level().isClientSide()) {
			((IPCarriageSideHolder) copy).ip_setTrainSide(isSide(key) ? key.location().toString() : "");
		}
	}
	
	@Nullable
	public static ResourceKey<Level> keyOfRecord(Carriage carriage, Carriage.DimensionalCarriageEntity dce) {
		for (Map.Entry<ResourceKey<Level>, Carriage.DimensionalCarriageEntity> entry : entities(carriage).entrySet()) {
			if (entry.getValue() == dce) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	// Whether a portal link lies on the track between carriage index - 1 and carriage index.
	public static boolean gapCrosses(Train train, int index) {
		if (!IPCreatePortalEdges.any() || index <= 0 || index >= train.carriages.size() || train.graph == null) {
			return false;
		}
		TravellingPoint rear = train.carriages.get(index).getLeadingPoint();
		TravellingPoint front = train.carriages.get(index - 1).getTrailingPoint();
		if (rear.edge == null || front.edge == null || rear.node1 == null || front.node1 == null) {
			return false;
		}
		// The reach is the spacing between the two carriages plus the margin; with no recorded
		// spacing only the margin is used.
		double reach = (index - 1 < train.carriageSpacing.size() ? train.carriageSpacing.get(index - 1) : 0) + SEARCH_MARGIN;
		if (!nearFace(train.graph, rear, reach) && !nearFace(train.graph, front, reach)) {
			return false;
		}
		// The rear carriage's leading point is searched towards the front carriage's trailing
		// point, then the other way round.
		List<Step> path = path(train.graph, rear, front, reach);
		if (path == null) {
			path = path(train.graph, front, rear, reach);
		}
		if (path == null) {
			return false;
		}
		for (Step step : path) {
			if (step.edge().isInterDimensional() && IPCreatePortalEdges.isLink(step.edge().node1.getLocation(), step.edge().node2.getLocation())) {
				return true;
			}
		}
		return false;
	}
	
	// Whether the coupling between carriage index and index + 1 spans a portal.
	public static boolean couplingSplit(Train train, int index) {
		return index >= 0 && index + 1 < train.carriages.size()
			&& (isCrossing(train.carriages.get(index)) || isCrossing(train.carriages.get(index + 1)) || gapCrosses(train, index + 1));
	}
}
