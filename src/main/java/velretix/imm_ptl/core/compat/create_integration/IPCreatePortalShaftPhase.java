package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.engine_room.flywheel.lib.visualization.VisualizationHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import velretix.imm_ptl.core.compat.mixin_create.IPRotationPropagatorInvoker;

/**
 * Client-side rotation phase shifts for kinetic networks driven across a portal.
 * Every block entity of a shifted network is drawn ahead by the root's shift,
 * scaled by its speed relative to the root.
 */
public final class IPCreatePortalShaftPhase {
	/**
	 * Caps how many block entities one redraw queues, so a huge network cannot stall a frame; past
	 * it the rest of the network is not redrawn.
	 */
	private static final int MAX_REDRAWN = 4096;
	
	record Key(ResourceKey<Level> dimension, long network) {
		
	}
	
	record Shift(int degrees, WeakReference<KineticBlockEntity> root) {
		boolean sameAs(Shift other) {
			return other != null
				&& degrees == other.degrees
				&& root.get() == other.root.get();
		}
	}
	
	/**
	 * Replaced whole, never mutated: readers take one snapshot, and update swaps in an immutable
	 * copy.
	 */
	private static volatile Map<Key, Shift> shifts = Map.of();
	
	/**
	 * Set while {@link #rawAngleOffset} reads the offset, so no shift is added to it.
	 */
	private static final ThreadLocal<boolean[]> RAW = ThreadLocal.withInitial(() -> new boolean[]{false});
	
	private IPCreatePortalShaftPhase() {}
	
	/**
	 * The extra rotation angle, in degrees, drawn for this block entity.
	 */
	public static int extraOffset(KineticBlockEntity be) {
		Long network = be.network;
		Map<Key, Shift> current = shifts;
		// Returns 0 while rawAngleOffset runs, so the raw offset it reads never has the shift
		// added.
		if (network == null || current.isEmpty() || RAW.get()[0]
			|| be.getLevel() == null || !be.getLevel().isClientSide()
		) {
			return 0;
		}
		
		Key key = new Key(be.getLevel().dimension(), network);
		Shift shift = current.get(key);
		KineticBlockEntity root = shift == null ? null : shift.root().get();
		// The root is weakly held; once it is collected or removed the network draws unshifted.
		if (root == null || root.isRemoved()) {
			return 0;
		}
		
		// Scale by the speed ratio to the root so the local gearing cancels.
		float rootSpeed = root.getTheoreticalSpeed();
		if (rootSpeed == 0) {
			return 0;
		}
		// Worked example: shift 90, this entity at speed 64, root at 32 gives 180; a reversed
		// entity at -32 gives -90.
		return Math.round(shift.degrees() * be.getTheoreticalSpeed() / rootSpeed);
	}
	
	/**
	 * Reads the rotation angle offset without the cross-portal shift.
	 */
	static int rawAngleOffset(KineticBlockEntity be, Direction.Axis axis) {
		boolean[] raw = RAW.get();
		// A per-thread flag, so reads on other threads still get their shift.
		raw[0] = true;
		try {
			return be.getRotationAngleOffset(axis);
		} finally {
			raw[0] = false;
		}
	}
	
	/**
	 * Returns null when the entity has no network or no level, since a Key needs both.
	 */
	static Key keyOf(KineticBlockEntity be) {
		return be.network == null || be.getLevel() == null
			? null
			: new Key(be.getLevel().dimension(), be.network);
	}
	
	static void update(Map<Key, Shift> found) {
		Map<Key, Shift> previous = shifts;
		if (previous.isEmpty() && found.isEmpty()) {
			return;
		}
		// Published before the redraws so the queued updates already see the new shifts.
		shifts = found.isEmpty() ? Map.of() : Map.copyOf(found);
		
		// Redraw only when a network's phase visibly moved.
		for (Map.Entry<Key, Shift> entry : found.entrySet()) {
			// sameAs compares the root by identity of the referent, so a new root with equal
			// degrees still redraws.
			if (!entry.getValue().sameAs(previous.get(entry.getKey()))) {
				redraw(entry.getValue().root().get());
			}
		}
		
		// A network that stopped being shifted must stop being visibly wrong.
		for (Map.Entry<Key, Shift> entry : previous.entrySet()) {
			if (!found.containsKey(entry.getKey())) {
				redraw(entry.getValue().root().get());
			}
		}
	}
	
	/**
	 * Queues visual updates for the block entities of the root's network.
	 */
	private static void redraw(KineticBlockEntity root) {
		if (root == null || root.isRemoved()
			|| !(root.getLevel() instanceof ClientLevel level)
			|| root.network == null
		) {
			return;
		}
		
		// Identity-based, so block entities that compare equal are still each visited once.
		Set<KineticBlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>();
		queue.add(root);
		seen.add(root);
		while (!queue.isEmpty() && seen.size() < MAX_REDRAWN) {
			for (KineticBlockEntity next : IPRotationPropagatorInvoker.ip$getConnectedNeighbours(queue.poll())) {
				// Only neighbours on the root's own network are queued; the walk stops at network
				// borders.
				if (Objects.equals(next.network, root.network) && seen.add(next)) {
					queue.add(next);
				}
			}
		}
		
		// Point Minecraft's client level at the root's level while queueing the updates,
		// then restore it.
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel current = minecraft.level;
		// VisualizationHelper.queueUpdate is called with the root's level installed here; finally
		// restores the old level even if an update throws.
		minecraft.level = level;
		try {
			for (KineticBlockEntity be : seen) {
				VisualizationHelper.queueUpdate(be);
			}
		} finally {
			minecraft.level = current;
		}
	}
	
	static Map<Key, Shift> newFound() {
		return new HashMap<>();
	}
}
