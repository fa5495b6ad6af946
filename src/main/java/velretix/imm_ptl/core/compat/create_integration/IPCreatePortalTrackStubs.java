package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.mixin_create.IPLevelRendererSectionInvoker;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

// Draws the far half of a portal track on the other side of its portal
// when no matching track stands there. For each portal whose placeholder
// has a portal-shaped track in front of it, the track model is added to
// the section geometry at the far end, clipped to the half that faces the
// portal.
public final class IPCreatePortalTrackStubs {
	
	// a full search runs every this many client ticks; a block change
	// triggers one before the next frame
	private static final int SCAN_TICKS = 10;
	// portals whose bounding box covers more cells than this are skipped
	private static final int MAX_CELLS = 64 * 64;
	
	// tolerance for a cell centre to count as lying on the portal plane;
	// also shrinks the portal's bounding box before it is turned into cells
	private static final double PLANE_EPSILON = 1e-3;
	// slack for vertices that lie on the block face towards the portal
	private static final float FACE_EPSILON = 1e-4f;
	
	/**
	 * Shared by every section build; only passed to the model for picking quad variants, so stubs
	 * of one state may pick differently between rebuilds.
	 */
	private static final RandomSource RANDOM = RandomSource.create();
	
	/**
	 * The null entry fetches the quads with no cull face; the six directions fetch the face-culled
	 * ones, so every quad of the model is drawn.
	 */
	private static final Direction[] SIDES = {
		null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH,
		Direction.WEST, Direction.EAST
	};
	
	// the placeholder cell at the far end, the spot the track is drawn at
	// and the track state to draw
	private record Stub(BlockPos cell, BlockPos spot, BlockState track) {
	}
	
	/**
	 * Replaced as a whole and never changed in place, so section builds on other threads see
	 * either the old or the new map; volatile publishes the swap.
	 */
	private static volatile Map<ResourceKey<Level>, Map<Long, List<Stub>>> stubs = Map.of();
	
	private static int tick;
	/**
	 * Set from block updates, cleared at the start of each search; a search that bails out before
	 * the worlds are ready keeps them set.
	 */
	private static boolean changed;
	private static boolean changedImportant;
	
	private IPCreatePortalTrackStubs() {
	}
	
	public static void onBlockChanged(BlockState oldState, BlockState newState, int flags) {
		if (oldState.getBlock() instanceof TrackBlock
			|| newState.getBlock() instanceof TrackBlock
			|| oldState.getBlock() == PortalPlaceholderBlock.instance
			|| newState.getBlock() == PortalPlaceholderBlock.instance) {
			changed = true;
			// flag 8: the change is to be shown immediately
			changedImportant |= (flags & 8) != 0;
		}
	}
	
	public static void onClientTick(IPGlobal.PostClientTickEvent event) {
		tick++;
		if (tick % SCAN_TICKS == 0) {
			search(false);
		}
	}
	
	public static void onPreGameRender(IPGlobal.PreGameRenderEvent event) {
		if (changed) {
			search(changedImportant);
		}
	}
	
	private static void search(boolean important) {
		if (!ClientWorldLoader.getIsInitialized()) {
			return;
		}
		
		// Cleared before scanning, so a change that arrives during the scan triggers another
		// search.
		changed = false;
		changedImportant = false;
		
		Map<ResourceKey<Level>, ClientLevel> worlds = new HashMap<>();
		for (ClientLevel world : ClientWorldLoader.getClientWorlds()) {
			worlds.put(world.dimension(), world);
		}
		
		// grouped by dimension and section
		Map<ResourceKey<Level>, Map<Long, List<Stub>>> found = new HashMap<>();
		
		for (ClientLevel world : worlds.values()) {
			for (Entity entity : world.entitiesForRendering()) {
				if (entity instanceof Portal portal) {
					scan(world, portal, worlds, found);
				}
			}
		}
		
		// Both directions are compared: the first pass catches sections whose stubs are new or
		// changed, the second those whose stubs vanished.
		Map<ResourceKey<Level>, Map<Long, List<Stub>>> previous = stubs;
		stubs = found;
		
		// rebuild the sections whose stubs appeared, vanished or changed
		markChanged(previous, found, important);
		markChanged(found, previous, important);
	}
	
	// collects a stub for every portal track in this portal whose far end
	// has no matching track
	private static void scan(
		ClientLevel world, Portal portal,
		Map<ResourceKey<Level>, ClientLevel> worlds,
		Map<ResourceKey<Level>, Map<Long, List<Stub>>> found
	) {
		// Only unscaled, teleportable portals that are not mounted on a ship; a scaled portal
		// would need a scaled model.
		if (portal.isRemoved() || !portal.isTeleportable()
			|| Math.abs(portal.getScale() - 1.0) > 1e-6
			|| IPShipPortals.clusterMountOf(portal) != null) {
			return;
		}
		
		Vec3 normal = portal.getNormal();
		Direction front = Direction.getNearest(normal.x, normal.y, normal.z);
		// Only vertical portals facing an axis exactly; a normal more than a few degrees off a
		// horizontal axis fails the 0.999 dot test.
		if (front.getAxis().isVertical()
			|| Vec3.atLowerCornerOf(front.getNormal()).dot(normal) < 0.999) {
			return;
		}
		
		ClientLevel farWorld = worlds.get(portal.getDestDim());
		if (farWorld == null) {
			return;
		}
		
		// Shrinking by the epsilon keeps a box edge lying exactly on a block boundary from adding
		// a row of cells on its far side.
		AABB cells = portal.getBoundingBox().deflate(PLANE_EPSILON);
		BlockPos min = BlockPos.containing(cells.minX, cells.minY, cells.minZ);
		BlockPos max = BlockPos.containing(cells.maxX, cells.maxY, cells.maxZ);
		// Computed in long so a huge portal cannot overflow int before the comparison; for example
		// a 64 by 64 by 1 box is 4096 cells, just allowed.
		if ((long) (max.getX() - min.getX() + 1)
			* (max.getY() - min.getY() + 1)
			* (max.getZ() - min.getZ() + 1) > MAX_CELLS) {
			return;
		}
		
		Direction in = front.getOpposite();
		// The inward direction as seen through the portal; it must come out horizontal, since
		// portal track shapes here are only horizontal.
		Vec3 outVector = portal.transformLocalVec(Vec3.atLowerCornerOf(in.getNormal()));
		Direction out = Direction.getNearest(outVector.x, outVector.y, outVector.z);
		if (out.getAxis().isVertical()) {
			return;
		}
		
		for (BlockPos cell : BlockPos.betweenClosed(min, max)) {
			Vec3 centre = Vec3.atCenterOf(cell);
			if (Math.abs(portal.getDistanceToPlane(centre)) > PLANE_EPSILON
				|| !IPCreatePortalPipes.isPlaceholderFacing(
				world.getBlockState(cell), front
			)) {
				continue;
			}
			BlockState track = world.getBlockState(cell.relative(front));
			if (!(track.getBlock() instanceof TrackBlock)
				|| track.getValue(TrackBlock.SHAPE) != TrackShape.asPortal(in)) {
				continue;
			}
			
			// The cell centre maps to the centre of the far cell, so containing picks that cell
			// without rounding trouble.
			BlockPos farCell = BlockPos.containing(portal.transformPoint(centre));
			if (!IPCreatePortalPipes.isPlaceholderFacing(
				farWorld.getBlockState(farCell), out
			)) {
				continue;
			}
			
			BlockPos spot = farCell.relative(out);
			BlockState there = farWorld.getBlockState(spot);
			TrackShape farShape = TrackShape.asPortal(out.getOpposite());
			// A matching track already on the far side is drawn by the world itself; a stub there
			// would be drawn twice.
			if (there.getBlock() instanceof TrackBlock
				&& there.getValue(TrackBlock.SHAPE) == farShape) {
				continue;
			}
			
			// Keyed by the section of the far placeholder cell, not of the spot, so the clipped
			// model is rebuilt with that section.
			found.computeIfAbsent(farWorld.dimension(), d -> new HashMap<>())
				.computeIfAbsent(SectionPos.asLong(farCell), s -> new ArrayList<>())
				.add(new Stub(
					farCell.immutable(), spot.immutable(),
					track.setValue(TrackBlock.SHAPE, farShape)
				));
		}
	}
	
	private static void markChanged(
		Map<ResourceKey<Level>, Map<Long, List<Stub>>> from,
		Map<ResourceKey<Level>, Map<Long, List<Stub>>> to,
		boolean important
	) {
		for (var dimension : from.entrySet()) {
			Map<Long, List<Stub>> other = to.getOrDefault(dimension.getKey(), Map.of());
			// looked up only once a section of this dimension differs
			LevelRenderer renderer = null;
			for (var section : dimension.getValue().entrySet()) {
				// Lists compare by record equality, so a section is rebuilt only when its stubs
				// really differ; a missing entry on one side counts as different.
				if (Objects.equals(section.getValue(), other.get(section.getKey()))) {
					continue;
				}
				
				if (renderer == null) {
					// The dimension may have been unloaded since the previous search; then none of
					// its sections can be marked.
					if (ClientWorldLoader.getClientWorlds().stream()
						.noneMatch(w -> w.dimension() == dimension.getKey())) {
						break;
					}
					renderer = ClientWorldLoader.getWorldRenderer(dimension.getKey());
				}
				
				long key = section.getKey();
				((IPLevelRendererSectionInvoker) renderer).ip$setSectionDirty(
					SectionPos.x(key), SectionPos.y(key), SectionPos.z(key), important
				);
			}
		}
	}
	
	// adds the stubs of a section to its geometry while it is built
	public static void onAddSectionGeometry(AddSectionGeometryEvent event) {
		
		Map<Long, List<Stub>> sections = stubs.get(event.getLevel().dimension());
		List<Stub> here = sections == null ? null
			: sections.get(SectionPos.asLong(event.getSectionOrigin()));
		// Sections without stubs add no renderer.
		if (here == null) {
			return;
		}
		
		// Copied because the section origin may be mutable and the renderer runs later.
		BlockPos origin = event.getSectionOrigin().immutable();
		
		event.addRenderer(context -> {
			for (var stub : here) {
				render(context, origin, stub);
			}
		});
	}
	
	private static void render(
		AddSectionGeometryEvent.SectionRenderingContext context,
		BlockPos origin, Stub stub
	) {
		BlockAndTintGetter region = context.getRegion();
		BakedModel model = Minecraft.getInstance().getBlockRenderer()
			.getBlockModel(stub.track());
		ModelData data = model.getModelData(
			region, stub.spot(), stub.track(), ModelData.EMPTY
		);
		// Unit vector from the spot to the placeholder cell, pointing into the portal.
		Direction toPortal = Direction.getNearest(
			stub.cell().getX() - stub.spot().getX(),
			stub.cell().getY() - stub.spot().getY(),
			stub.cell().getZ() - stub.spot().getZ()
		);
		
		// lit like the placeholder cell
		int light = LevelRenderer.getLightColor(region, stub.cell());
		
		PoseStack poses = context.getPoseStack();
		poses.pushPose();
		poses.translate(
			stub.spot().getX() - origin.getX(),
			stub.spot().getY() - origin.getY(),
			stub.spot().getZ() - origin.getZ()
		);
		
		for (RenderType renderType : model.getRenderTypes(
			stub.track(), RANDOM, data
		)) {
			VertexConsumer consumer = context.getOrCreateChunkBuffer(renderType);
			
			for (Direction side : SIDES) {
				for (BakedQuad quad : model.getQuads(
					stub.track(), side, RANDOM, data, renderType
				)) {
					BakedQuad inPortal = clip(quad, toPortal);
					if (inPortal == null) {
						continue;
					}
					
					float shade = region.getShade(
						inPortal.getDirection(), inPortal.isShade()
					);
					consumer.putBulkData(
						poses.last(), inPortal,
						shade, shade, shade, 1.0f,
						light, OverlayTexture.NO_OVERLAY
					);
				}
			}
		}
		
		poses.popPose();
	}
	
	// keeps the part of the quad beyond the block face towards the portal;
	// null if nothing of it is left
	@Nullable
	private static BakedQuad clip(BakedQuad quad, Direction toPortal) {
		int[] vertices = quad.getVertices();
		// Vertex data packs four vertices; position x, y, z are ints 0 to 2 and texture u, v ints
		// 4 and 5 of each stride.
		int stride = vertices.length / 4;
		// Axis ordinal X, Y, Z is 0, 1, 2, which is also the offset of that coordinate in a
		// vertex.
		int axis = toPortal.getAxis().ordinal();
		boolean positive = toPortal.getAxisDirection() == Direction.AxisDirection.POSITIVE;
		// Block-local coordinates: the face towards the portal is at 1 on a positive axis and 0 on
		// a negative one.
		float face = positive ? 1.0f : 0.0f;
		
		float[] along = new float[4];
		boolean[] inside = new boolean[4];
		boolean all = true;
		boolean none = true;
		for (int v = 0; v < 4; v++) {
			along[v] = Float.intBitsToFloat(vertices[v * stride + axis]);
			inside[v] = positive ? along[v] >= face - FACE_EPSILON
				: along[v] <= face + FACE_EPSILON;
			all &= inside[v];
			none &= !inside[v];
		}
		if (all) {
			return quad;
		}
		if (none) {
			return null;
		}
		
		// Clipping a quad by one plane leaves at most five vertices; only three or four can be
		// kept as a quad.
		List<int[]> kept = new ArrayList<>(5);
		for (int v = 0; v < 4; v++) {
			int next = (v + 1) % 4;
			if (inside[v]) {
				kept.add(Arrays.copyOfRange(vertices, v * stride, v * stride + stride));
			}
			if (inside[v] == inside[next]) {
				continue;
			}
			
			// Fraction along the edge where it crosses the face; the two ends lie on different
			// sides, so the divisor is not zero, e.g. along 0.5 and 1.5 with face 1 gives 0.5.
			float t = (face - along[v]) / (along[next] - along[v]);
			int[] vertex = Arrays.copyOfRange(vertices, v * stride, v * stride + stride);
			// position and texture coordinates
			for (int i : new int[] {0, 1, 2, 4, 5}) {
				float a = Float.intBitsToFloat(vertices[v * stride + i]);
				float b = Float.intBitsToFloat(vertices[next * stride + i]);
				vertex[i] = Float.floatToRawIntBits(a + (b - a) * t);
			}
			// Set exactly on the face to avoid rounding leaving a seam.
			vertex[axis] = Float.floatToRawIntBits(face);
			kept.add(vertex);
		}
		
		if (kept.size() < 3 || kept.size() > 4) {
			return null;
		}
		// A triangle is sent as a quad by repeating its last vertex.
		while (kept.size() < 4) {
			kept.add(kept.get(kept.size() - 1));
		}
		
		int[] clipped = new int[stride * 4];
		for (int v = 0; v < 4; v++) {
			System.arraycopy(kept.get(v), 0, clipped, v * stride, stride);
		}
		return new BakedQuad(
			clipped, quad.getTintIndex(), quad.getDirection(),
			quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion()
		);
	}
}
