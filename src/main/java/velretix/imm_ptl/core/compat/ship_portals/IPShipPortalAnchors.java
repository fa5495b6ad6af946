package velretix.imm_ptl.core.compat.ship_portals;

import com.mojang.logging.LogUtils;

import de.dravetra.imm_ptl.events.ServerPortalTickEvent;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;
import velretix.imm_ptl.core.portal.PortalManipulation;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.animation.DeltaUnilateralPortalState;
import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;
import velretix.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Binds {@link BreakablePortalEntity} portals to the physics ships that carry them: mounts them
 * when their frame is assembled into a ship, moves or unmounts them when the frame moves again,
 * and shatters them when the ship or the frame is gone.
 */
public final class IPShipPortalAnchors {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** How long a carrier may be missing before the portals on it are removed. */
	private static final int MISSING_CARRIER_TICKS = 600;
	/** How often a portal on a ship checks that its frame is still standing. */
	private static final int INTEGRITY_INTERVAL = 10;

	/** The portals riding a ship, by portal id. */
	private static final Map<UUID, BreakablePortalEntity> HOLDERS = new HashMap<>();
	/** Consecutive ticks in which the carrier was not seen, per portal it carried. */
	private static final Map<UUID, Integer> MISSING = new HashMap<>();
	/** Carriers known to have been removed. */
	private static final Set<UUID> REMOVED_CARRIERS = new HashSet<>();
	/** Carriers that have just been removed and are checked once in the next {@link #tick}. */
	private static final Set<UUID> MAYBE_REMOVED = new HashSet<>();
	/** Portals to shatter in the next {@link #tick}, with the reason. */
	private static final Map<BreakablePortalEntity, String> TO_SHATTER = new LinkedHashMap<>();

	private IPShipPortalAnchors() {
	}

	public static void init() {
		IPShipPortalDriver.init();
		
		NeoForge.EVENT_BUS.addListener(ServerPortalTickEvent.class, e -> onHolderTick(e.portal));
		NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, e -> {
			if (e.getLevel().isClientSide()) {
				return;
			}
			Entity entity = e.getEntity();
			if (entity instanceof BreakablePortalEntity portal && driverOf(portal) != null) {
				// Only the portals that ride a ship are tracked.
				HOLDERS.put(portal.getUUID(), portal);
			}
		});
		NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, e -> {
			if (e.getLevel().isClientSide()) {
				return;
			}
			if (e.getEntity() instanceof BreakablePortalEntity) {
				HOLDERS.remove(e.getEntity().getUUID());
			}
		});
		SableEventPlatform.INSTANCE.onSubLevelContainerReady((level, container) -> {
			if (!(level instanceof ServerLevel)) {
				return; 
			}
			
			container.addObserver(new SubLevelObserver() {
				@Override
				public void onSubLevelRemoved(final SubLevel subLevel, final SubLevelRemovalReason reason) {
					if (reason == SubLevelRemovalReason.REMOVED) {
						onCarrierRemoved(subLevel.getUniqueId());
					}
				}
			});
		});
	}

	/** Drop everything held for the previous world.  */
	public static void onServerStarted() {
		HOLDERS.clear();
		MISSING.clear();
		REMOVED_CARRIERS.clear();
		MAYBE_REMOVED.clear();
		TO_SHATTER.clear();
	}

	/**
	 * Shatter the portals whose ship is no longer loaded anywhere, and carry out the shattering
	 * scheduled since the previous tick.
	 */
	public static void tick(MinecraftServer server) {
		if (!MAYBE_REMOVED.isEmpty()) {
			// A copy is iterated because scheduling and the removal listener may add to
			// MAYBE_REMOVED while this runs.
			for (UUID carrierId : new ArrayList<>(MAYBE_REMOVED)) {
				// A ship reported as removed from one level may still be loaded in another; only
				// one missing everywhere counts as removed, and it stays in REMOVED_CARRIERS until
				// the next server start.
				if (!loadedAnywhere(server, carrierId)) {
					REMOVED_CARRIERS.add(carrierId);
					for (BreakablePortalEntity holder : new ArrayList<>(HOLDERS.values())) {
						IPShipPortalDriver driver = driverOf(holder);
						if (driver != null && driver.carrier.equals(carrierId)) {
							scheduleShatter(holder, "its ship was removed");
						}
					}
				}
			}
			MAYBE_REMOVED.clear();
		}
		if (TO_SHATTER.isEmpty()) {
			return;
		}
		// Entries are copied out and the map is cleared first, so a shatter that schedules more
		// shattering queues it for the next tick rather than changing the map during iteration.
		List<Map.Entry<BreakablePortalEntity, String>> due = new ArrayList<>(TO_SHATTER.entrySet());
		TO_SHATTER.clear();
		for (Map.Entry<BreakablePortalEntity, String> entry : due) {
			// One portal failing to shatter must not stop the rest.
			try {
				shatterNow(entry.getKey(), entry.getValue());
			} catch (RuntimeException e) {
				LOGGER.warn("[IPShipPortal] shattering {} failed", entry.getKey(), e);
			}
		}
	}

	@Nullable
	public static IPShipPortalDriver driverOf(Portal portal) {
		return IPShipPortals.mountOf(portal) instanceof IPShipPortalDriver driver ? driver : null;
	}

	/**
	 * Whether {@code portal} is attached to a ship. See {@link IPShipPortals#isShipMounted}.
	 */
	public static boolean isShipMounted(Portal portal) {
		return IPShipPortals.isShipMounted(portal);
	}

	public static boolean isCarriedBy(Portal portal, SubLevel ship) {
		IPShipMount mount = IPShipPortals.clusterMountOf(portal);
		// Matching the level stops a ship with the same id in another dimension from counting.
		return mount != null && mount.carrier().equals(ship.getUniqueId()) && portal.level() == ship.getLevel();
	}

	/**
	 * A portal mounted on {@code carrier}.
	 * 
	 * {@code carrierIsSource} says whether the portal is in the same level as the ship.
	 */
	public record Mount(ServerSubLevel carrier, boolean carrierIsSource) {
	}

	/**
	 * Which ship, if any, carries the animation holder of {@code portal}'s cluster.
	 */
	@Nullable
	public static Mount mountFor(Portal portal) {
		Portal holder = portal.getAnimationHolder();
		IPShipPortalDriver driver = holder == null ? null : driverOf(holder);
		if (driver == null || !(holder.level() instanceof ServerLevel carrierLevel)) {
			return null;
		}
		SubLevelContainer container = SubLevelContainer.getContainer(carrierLevel);
		// A ship that is missing, is not a server ship, or is flagged removed gives no mount.
		if (!(container != null && container.getSubLevel(driver.carrier) instanceof ServerSubLevel carrier) || carrier.isRemoved()) {
			return null;
		}
		return new Mount(carrier, portal.level() == carrierLevel);
	}

	// ---- mounting / dismounting -------------------------------------------------------

	/**
	 * Turn {@code holder} into a passenger of the ship {@code carrierId}, without tearing anything
	 * down.
	 */
	public static void attach(BreakablePortalEntity holder, UUID carrierId, UnilateralPortalState plotState, DeltaUnilateralPortalState currentDelta) {
		// A missing offset or rotation in the delta stands for no change, so zero and the identity
		// are used.
		IPShipPortalDriver driver = new IPShipPortalDriver(
				holder.level().dimension(),
				carrierId, 
				plotState.position(), 
				currentDelta.offset() == null ? Vec3.ZERO : currentDelta.offset(),
				currentDelta.rotation() == null ? DQuaternion.identity : currentDelta.rotation()
		);
		
		// Any earlier driver is removed first, so a portal moved to another ship keeps exactly one
		// driver.
		holder.animation.thisSideAnimations.removeIf(d -> d instanceof IPShipPortalDriver);
		holder.animation.thisSideAnimations.add(driver);
		holder.animation.thisSideReferenceState = plotState;
		holder.animation.otherSideReferenceState = null;
		
		PortalExtension.forClusterPortals(holder, Portal::reloadAndSyncToClientNextTick);
		
		// The portal is stored and its missing count reset, so a carrier that was missing from
		// before the move is not counted against the new one.
		HOLDERS.put(holder.getUUID(), holder);
		MISSING.remove(holder.getUUID());
		
		LOGGER.info("[IPShipPortal] {} mounted on ship {} (plot {})", holder, carrierId, plotState.position());
	}

	/** Put {@code holder} back at its frame in the world. */
	private static void detach(BreakablePortalEntity holder, UnilateralPortalState worldState, BlockPortalShape worldShape) {
		holder.animation.thisSideAnimations.removeIf(d -> d instanceof IPShipPortalDriver);
		holder.animation.thisSideReferenceState = null;
		holder.animation.otherSideReferenceState = null;
		holder.setThisSideState(worldState);
		setShipSideShape(holder, worldShape);
		holder.reloadPortal();

		HOLDERS.remove(holder.getUUID());
		MISSING.remove(holder.getUUID());
		
		LOGGER.info("[IPShipPortal] {} is no longer on a ship (disassembled)", holder);
	}

	/**
	 * Re-point {@code holder} and its flipped portal at {@code shape}, so that
	 * {@link BreakablePortalEntity#isIntactNow()} looks for the frame where it is.
	 */
	private static void setShipSideShape(BreakablePortalEntity holder, BlockPortalShape shape) {
		holder.blockPortalShape = shape;
		if (PortalExtension.get(holder).flippedPortal instanceof BreakablePortalEntity flipped) {
			flipped.blockPortalShape = shape;
		}
	}

	// ---- shattering -------------------------------------------------------------------

	/** Shatter every portal riding the ship {@code carrierId}. */
	public static void shatterCarriedPortals(UUID carrierId, String reason) {
		for (BreakablePortalEntity holder : new ArrayList<>(HOLDERS.values())) {
			IPShipPortalDriver driver = driverOf(holder);
			if (driver != null && driver.carrier.equals(carrierId)) {
				shatterNow(holder, reason);
			}
		}
	}

	public static boolean hasCarriedPortals(UUID carrierId) {
		for (BreakablePortalEntity holder : HOLDERS.values()) {
			IPShipPortalDriver driver = driverOf(holder);
			if (driver != null && driver.carrier.equals(carrierId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * putIfAbsent keeps the first reason given, so a later reason never overwrites the one that is
	 * logged.
	 */
	private static void scheduleShatter(BreakablePortalEntity holder, String reason) {
		TO_SHATTER.putIfAbsent(holder, reason);
	}

	public static void shatterNow(BreakablePortalEntity portal, String reason) {
		// Already-removed portals are skipped, so a portal scheduled more than once, or removed as
		// part of a cluster shattered earlier, is not broken twice.
		if (portal.isRemoved()) {
			return;
		}
		
		LOGGER.info("[IPShipPortal] shattering {}: {}", portal, reason);
		
		// The cluster callback may hand over the same portal more than once, so members are
		// collected without duplicates before anything is broken.
		List<BreakablePortalEntity> members = new ArrayList<>();
		PortalExtension.forClusterPortals(portal, p -> {
			if (p instanceof BreakablePortalEntity b && !members.contains(b)) {
				members.add(b);
			}
		});
		
		// Play the effects only once per place.
		Set<String> effectsAt = new HashSet<>();
		for (BreakablePortalEntity member : members) {
			// The key is the dimension plus the block holding the origin, so a portal and its
			// flipped twin standing at the same spot make one sound and one burst of particles.
			String place = member.level().dimension().location() + " " + BlockPos.containing(member.getOriginPos());
			if (effectsAt.add(place) && member.level() instanceof ServerLevel level) {
				shatterEffects(level, member);
			}
		}
		
		// Effects are all played before any portal is broken, since breaking may remove the
		// entities whose positions and bounding boxes the effects use.
		for (BreakablePortalEntity member : members) {
			HOLDERS.remove(member.getUUID());
			MISSING.remove(member.getUUID());
			// The unbreakable flag is cleared first, since breakPortalNow may refuse to act on an
			// unbreakable portal.
			member.unbreakable = false;
			try {
				member.breakPortalNow();
			} catch (RuntimeException e) {
				// Could not break it through its blocks, so remove the entity directly.
				LOGGER.debug("[IPShipPortal] {} could not clear its portal blocks ({}); removing it", member, e.toString());
				member.remove(Entity.RemovalReason.KILLED);
			}
		}
	}

	private static void shatterEffects(ServerLevel level, Portal portal) {
		Vec3 o = portal.getOriginPos();
		level.playSound(null, o.x, o.y, o.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.5f, 0.6f);
		AABB box = portal.getBoundingBox();
		level.sendParticles(ParticleTypes.REVERSE_PORTAL, o.x, o.y, o.z, 80, box.getXsize() * 0.35, box.getYsize() * 0.35, box.getZsize() * 0.35, 0.05);
	}

	// ---- the events that tell us what is still standing -------------------------------

	/**
	 * Only reacts to a server-side portal that rides a ship.
	 */
	private static void onHolderTick(Portal portal) {
		if (!(portal instanceof BreakablePortalEntity holder) || portal.level().isClientSide()) {
			return;
		}
		IPShipPortalDriver driver = driverOf(holder);
		if (driver == null) {
			return;
		}

		// Portals that were already mounted when they joined the level before this listener
		// existed, or were dropped from HOLDERS, are registered again here on their first tick.
		HOLDERS.putIfAbsent(holder.getUUID(), holder);

		if (!IPShipPortals.isEnabled()) {
			scheduleShatter(holder, "ship-mounted portals are switched off");
			return;
		}
		if (REMOVED_CARRIERS.contains(driver.carrier)) {
			scheduleShatter(holder, "its ship was removed");
			return;
		}

		if (driver.carrierSeen()) {
			MISSING.remove(holder.getUUID());
			// The frame is checked only every INTEGRITY_INTERVAL ticks, as long as the ship is
			// seen; a missing ship is covered by the MISSING count instead.
			if (holder.tickCount % INTEGRITY_INTERVAL == 0 && !holder.isIntactNow()) {
				scheduleShatter(holder, "its frame on the ship is broken");
			}
		} else {
			int missing = MISSING.merge(holder.getUUID(), 1, Integer::sum);
			
			// The test is equality, not at-least, so shattering is scheduled once when the count
			// reaches the limit and not again on every later tick; scheduleShatter also keeps only
			// the first reason per portal.
			if (missing == MISSING_CARRIER_TICKS) {
				scheduleShatter(holder, "its ship " + driver.carrier + " has not been loaded for " + MISSING_CARRIER_TICKS + " ticks");
			}
		}
	}

	private static void onCarrierRemoved(UUID carrierId) {
		// Checked in the next tick, when it is known whether the ship is still loaded anywhere.
		MAYBE_REMOVED.add(carrierId);
	}

	private static boolean loadedAnywhere(MinecraftServer server, UUID shipId) {
		for (ServerLevel level : server.getAllLevels()) {
			SubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container != null && container.getSubLevel(shipId) != null) {
				return true;
			}
		}
		return false;
	}

	// ---- assembly ----------------------------------------------------------------------

	/**
	 * Called while {@code blocks} are being moved by {@code transform}; {@code worldPortals} are
	 * the portals in the moved blocks that have no ship on them. A portal whose frame moves whole
	 * is mounted, moved or unmounted; one whose frame is split is shattered. The portal blocks are
	 * refilled later, see {@link #afterBlocksMoved}.
	 */
	public static void onBlocksMoving(ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform, Iterable<BlockPos> blocks, List<BreakablePortalEntity> worldPortals) {
		List<BreakablePortalEntity> holders = new ArrayList<>();
		for (BreakablePortalEntity holder : HOLDERS.values()) {
			// Portals with no shape are skipped because coverage cannot be judged without a frame.
			if (holder.level() == level && !holder.isRemoved() && holder.blockPortalShape != null) {
				holders.add(holder);
			}
		}
		if (worldPortals.isEmpty() && holders.isEmpty()) {
			return;
		}
		
		Set<BlockPos> moved = new HashSet<>();
		// Positions are copied with immutable(), since the iterable may hand out a mutable
		// position it reuses, which would break the set.
		for (BlockPos block : blocks) {
			moved.add(block.immutable());
		}

		// Portals already riding a ship whose frame is being moved.
		for (BreakablePortalEntity holder : holders) {
			Coverage coverage = coverage(holder.blockPortalShape, moved);
			if (coverage == Coverage.NONE) {
				continue;
			}
			if (coverage == Coverage.PARTIAL) {
				shatterNow(holder, "its frame was split by a ship being assembled or disassembled");
				continue;
			}
			// A portal riding a ship with no reference state has no plot position to move, so it
			// is left as it is.
			UnilateralPortalState plotState = holder.animation.thisSideReferenceState;
			if (plotState == null) {
				continue;
			}
			
			UnilateralPortalState newState = transformState(plotState, transform);
			BlockPortalShape newShape = transformShape(holder.blockPortalShape, transform);
			carryPortalBlocks(level, holder.blockPortalShape, newShape, moved);

			// A plot-space destination means the frame stays on a ship, maybe a different one;
			// anything else means it is back in the ordinary world.
			if (IPSableCompatHelper.isPlotSpacePosition(newState.position().x, newState.position().z)) {
				// Moved into another plot: the mount's carrier has to follow it.
				SubLevel newCarrier = Sable.HELPER.getContaining(level, newShape.anchor);
				if (newCarrier == null) {
					shatterNow(holder, "its frame moved into a plot without a ship");
					continue;
				}
				setShipSideShape(holder, newShape);
				// The delta runs from the portal's current world state to its new plot state, so
				// the driver starts out at the pose the portal holds right now.
				attach(holder, newCarrier.getUniqueId(), newState, DeltaUnilateralPortalState.fromDiff(newState, holder.getThisSideState()));
				continue;
			}
			// Moved back out into the world.
			detach(holder, newState, newShape);
		}

		// The portals in the world that are being moved onto a ship.
		Set<UUID> handled = new HashSet<>();
		for (BreakablePortalEntity portal : worldPortals) {
			if (portal.isRemoved() || handled.contains(portal.getUUID())) {
				continue;
			}
			Coverage coverage = coverage(portal.blockPortalShape, moved);
			if (coverage == Coverage.NONE) {
				continue;
			}
			// The flipped twin is marked as handled together with this portal, so the pair is
			// mounted once, not once per entity.
			handled.add(portal.getUUID());
			Portal flipped = PortalExtension.get(portal).flippedPortal;
			if (flipped != null) {
				handled.add(flipped.getUUID());
			}
			
			if (!IPShipPortals.isEnabled()) {
				LOGGER.info("[IPShipPortal] breaking {} because its blocks are being assembled into a physics object", portal);
				// With the feature off, the portal is broken as usual, with no shatter effects and
				// no bookkeeping.
				portal.breakPortalNow();
				continue;
			}
			if (coverage == Coverage.PARTIAL) {
				shatterNow(portal, "only part of its frame is being assembled into a ship");
				continue;
			}
			// A portal whose other side already rides a ship is shattered rather than mounted, so
			// no cluster ever rides two ships.
			if (isShipMounted(portal)) {
				shatterNow(portal, "its other side is already on a ship");
				continue;
			}
			
			UnilateralPortalState plotState = transformState(portal.getThisSideState(), transform);
			BlockPortalShape plotShape = transformShape(portal.blockPortalShape, transform);
			
			SubLevel carrier = Sable.HELPER.getContaining(level, plotShape.anchor);
			if (carrier == null) {
				shatterNow(portal, "its frame is being assembled into a plot without a ship");
				continue;
			}
			
			carryPortalBlocks(level, portal.blockPortalShape, plotShape, moved);
			setShipSideShape(portal, plotShape);
			attach(portal, carrier.getUniqueId(), plotState, DeltaUnilateralPortalState.fromDiff(plotState, portal.getThisSideState()));
		}
	}

	private enum Coverage {
		NONE, PARTIAL, WHOLE
	}

	private static Coverage coverage(@Nullable BlockPortalShape shape, Set<BlockPos> moved) {
		if (shape == null) {
			return Coverage.NONE;
		}
		int in = 0;
		int total = 0;
		for (BlockPos pos : shape.frameAreaWithoutCorner) {
			total++;
			if (moved.contains(pos)) {
				in++;
			}
		}
		// An empty frame gives 0 == 0 and counts as WHOLE.
		if (in == total) {
			return Coverage.WHOLE;
		}
		if (in > 0) {
			return Coverage.PARTIAL;
		}
		// No frame block moves, but some of the portal area may.
		for (BlockPos pos : shape.area) {
			if (moved.contains(pos)) {
				return Coverage.PARTIAL;
			}
		}
		return Coverage.NONE;
	}

	/**
	 * Pairs of a level and the new shape of a portal whose area is to be filled with portal
	 * blocks once the blocks have been moved, see {@link #afterBlocksMoved}.
	 */
	private static final List<Map.Entry<ServerLevel, BlockPortalShape>> TO_FILL = new ArrayList<>();

	private static void carryPortalBlocks(ServerLevel level, BlockPortalShape from, BlockPortalShape to, Set<BlockPos> moved) {
		boolean leftBehind = false;
		for (BlockPos pos : from.area) {
			if (!moved.contains(pos)) {
				leftBehind = true;
				if (level.getBlockState(pos).getBlock() == PortalPlaceholderBlock.instance) {
					// Flags 18 are 16 (skip neighbour shape updates) plus 2 (send to clients), so
					// the frame next to the hole is not updated and cannot break the portal while
					// the blocks are being moved.
					level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
				}
			}
		}
		// The refill is queued only when some of the old area stays behind, since that part was
		// just cleared to air; if every area block moves, the placeholders travel with the moved
		// blocks.
		if (leftBehind) {
			TO_FILL.add(Map.entry(level, to));
		}
	}

	/** Fills the portal areas queued by {@link #carryPortalBlocks} with placeholder blocks. */
	public static void afterBlocksMoved() {
		if (TO_FILL.isEmpty()) {
			return;
		}
		// The queue is copied and cleared before any block is set, so a fill that leads to more
		// moving blocks adds to a fresh queue instead of to the list being walked.
		List<Map.Entry<ServerLevel, BlockPortalShape>> due = new ArrayList<>(TO_FILL);
		TO_FILL.clear();
		for (Map.Entry<ServerLevel, BlockPortalShape> entry : due) {
			for (BlockPos pos : entry.getValue().area) {
				// Only fill positions that are empty.
				if (entry.getKey().getBlockState(pos).isAir()) {
					entry.getKey().setBlockAndUpdate(pos, PortalPlaceholderBlock.instance.defaultBlockState().setValue(PortalPlaceholderBlock.AXIS, entry.getValue().axis));
				}
			}
		}
	}

	private static UnilateralPortalState transformState(UnilateralPortalState state, SubLevelAssemblyHelper.AssemblyTransform transform) {
		Vec3 o = state.position();
		
		Vec3 newOrigin = transform.apply(o);
		// The axes are mapped as points one axis length from the origin and then subtracted, so
		// the translation in the transform cancels and only its rotation is left. For example, a
		// shift by (100, 0, 0) sends the origin o to o+100 and o+W to o+W+100, which leaves W.
		Vec3 axisW = transform.apply(o.add(state.getAxisW())).subtract(newOrigin).normalize();
		Vec3 axisH = transform.apply(o.add(state.getAxisH())).subtract(newOrigin).normalize();
		
		return new UnilateralPortalState(
			state.dimension(),
			newOrigin,
			PortalManipulation.getPortalOrientationQuaternion(axisW, axisH),
			state.width(),
			state.height(),
			state.thickness()
		);
	}

	/**
	 * Moves the shape's area by the transform, and turns a horizontal axis by the transform's
	 * rotation.
	 */
	private static BlockPortalShape transformShape(BlockPortalShape shape, SubLevelAssemblyHelper.AssemblyTransform transform) {
		Set<BlockPos> area = shape.area.stream().map(transform::apply).collect(Collectors.toSet());
		
		Direction.Axis axis = shape.axis;
		// A Y-axis shape lies flat, and a turn about the vertical leaves it flat, so its axis is
		// kept.
		if (axis != Direction.Axis.Y) {
			Vec3 along = Vec3.atLowerCornerOf(Direction.get(Direction.AxisDirection.POSITIVE, axis).getNormal());
			// Subtracting the image of the zero vector removes the translation, so a unit step
			// along the old axis becomes the turned direction alone.
			Vec3 turned = transform.apply(along).subtract(transform.apply(Vec3.ZERO));
			
			// The axis is snapped to whichever of X or Z the turned direction leans toward more,
			// so a turn of about 90 degrees swaps X and Z. A tie, as at exactly 45 degrees, gives
			// Z.
			axis = Math.abs(turned.x) > Math.abs(turned.z) ? Direction.Axis.X : Direction.Axis.Z;
		}
		return new BlockPortalShape(area, axis);
	}

	// ---- diagnostics ------------------------------------------------------------------

	/**
	 * One line per portal riding a ship: how far its origin is from where the ship puts its
	 * frame, and how far away its far side leads back to.
	 */
	public static List<String> describe() {
		List<String> lines = new ArrayList<>();
		
		for (BreakablePortalEntity holder : HOLDERS.values()) {
			IPShipPortalDriver driver = driverOf(holder);
			if (driver == null) {
				continue;
			}
			SubLevelContainer container = SubLevelContainer.getContainer(holder.level());
			SubLevel ship = container == null ? null : container.getSubLevel(driver.carrier);
			
			Vec3 origin = holder.getOriginPos();
			String where = "ship not loaded";
			if (ship != null) {
				var expected = ship.logicalPose().transformPosition(new Vector3d(driver.plotOrigin.x, driver.plotOrigin.y, driver.plotOrigin.z));
				where = String.format("%.6f from its frame", origin.distanceTo(new Vec3(expected.x, expected.y, expected.z)));
			}
			
			Portal reverse = PortalExtension.get(holder).reversePortal;
			String back = reverse == null ? "far side not loaded" : String.format("far side leads back %.6f from it", reverse.getDestPos().distanceTo(origin));
			
			lines.add(String.format("%s on ship %s at %.4f %.4f %.4f (%s), leads to %s %.4f %.4f %.4f (%s)",
				holder.getUUID(), driver.carrier,
				origin.x, origin.y, origin.z, where,
				holder.getDestDim().location(),
				holder.getDestPos().x, holder.getDestPos().y, holder.getDestPos().z,
				back
			));
		}
		
		return lines;
	}
}
