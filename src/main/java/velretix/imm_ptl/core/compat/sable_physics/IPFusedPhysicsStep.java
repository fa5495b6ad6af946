package velretix.imm_ptl.core.compat.sable_physics;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.platform.SableEventPublishPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import garleto.rapier.RapierPhysicsPipeline;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.mixin_sable.IPSubLevelContainerAccessor;
import velretix.imm_ptl.core.compat.mixin_sable.IPSubLevelPhysicsSystemAccessor;

/**
 * Drives every dimension's physics in one fused step, once per server tick.
 *
 * <p>The first container tick of a server tick runs {@link #drive}: it ticks the sub-levels of
 * all dimensions, lets each physics system register itself through {@link #collect}, steps all
 * collected systems together substep by substep, and then ticks the remaining observers.
 * Later container ticks in the same server tick are consumed without doing anything.
 */
public final class IPFusedPhysicsStep {
	
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/**
	 * Level is kept so crash reports and logs can name the dimension of a failing entry.
	 */
	private record Entry(ServerLevel level, SubLevelPhysicsSystem system, ServerSubLevelContainer container) {
	}
	
	/**
	 * Filled only while driving is true and cleared on entry and exit of drive, so stale entries
	 * never leak into the next tick.
	 */
	private static final List<Entry> COLLECTED = new ArrayList<>();
	
	// True while drive() runs; physics systems ticked meanwhile are collected instead of stepping
	// on their own.
	private static boolean driving;
	// The server and server tick of the last drive, so that it runs once per server tick. The
	// server is held weakly so it can be garbage collected.
	private static WeakReference<MinecraftServer> lastServer = new WeakReference<>(null);
	/**
	 * -1 never equals a real tick count, so the first call always drives.
	 */
	private static int lastTick = -1;
	private static boolean loggedPaused;
	private static boolean loggedSubsteps;
	
	private IPFusedPhysicsStep() {}
	
	/**
	 * Called on a container tick. Returns {@code true} if the tick was consumed (Sable must skip
	 * its own loop body).
	 */
	public static boolean onContainerTick(ServerSubLevelContainer container) {
		// Sub-level containers ticked by drive itself must run Sable's own body; returning true
		// here would skip them.
		if (driving) {
			// Ticked from inside the fused step: let Sable run.
			return false;
		}
		if (!IPPhysicsPipelineProvider.isOwnBackendActive()) {
			return false;
		}
		MinecraftServer server = container.getLevel().getServer();
		int tick = server.getTickCount();
		// Drive only on the first container tick of a server tick.
		boolean newLoop = server != lastServer.get() || tick != lastTick;
		if (newLoop) {
			lastServer = new WeakReference<>(server);
			lastTick = tick;
			// lastTick is recorded before driving, so if drive throws the remaining containers of
			// this tick are still consumed and not retried.
			drive(server);
		}
		// Already driven this tick: consume the tick.
		return true;
	}
	
	/**
	 * Called when a physics system ticks. Returns {@code true} if the system was collected into
	 * the running fused step (its own tick must no-op); outside a fused step it ticks normally.
	 */
	public static boolean collect(SubLevelPhysicsSystem system, ServerSubLevelContainer container) {
		if (!driving) {
			return false;
		}
		COLLECTED.add(new Entry(system.getLevel(), system, container));
		return true;
	}
	
	private static void drive(MinecraftServer server) {
		driving = true;
		COLLECTED.clear();
		try {
			List<ServerSubLevelContainer> containers = new ArrayList<>();
			for (ServerLevel level : server.getAllLevels()) {
				ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
				if (container != null) {
					containers.add(container);
				}
			}
			
			// Sub-level ticks and removal processing for every dimension.
			for (ServerSubLevelContainer container : containers) {
				container.getAllSubLevels().forEach(SubLevel::tick);
				container.processSubLevelRemovals();
			}
			
			// Tick every physics system so it gets collected, step them all together, then tick
			// the other observers and process chunk holding changes.
			boolean anyPaused = false;
			for (ServerSubLevelContainer container : containers) {
				for (SubLevelObserver observer : observers(container)) {
					if (observer instanceof SubLevelPhysicsSystem system) {
						// Paused systems are still ticked; they register themselves or not by
						// their own logic, and only a one-time log records the pause.
						anyPaused |= system.getPaused();
						system.tick(container);
					}
				}
			}
			if (anyPaused && !loggedPaused) {
				loggedPaused = true;
				LOGGER.info("[IPPhysics] a dimension has physics paused: its phases are skipped, but its bodies keep moving with the shared physics world (logged once)");
			}
			if (!COLLECTED.isEmpty()) {
				// Copied so a system collected during stepping cannot modify the list being
				// iterated.
				stepAll(List.copyOf(COLLECTED));
			}
			// Non-physics observers run after stepping so they see poses from this tick's physics.
			for (ServerSubLevelContainer container : containers) {
				for (SubLevelObserver observer : observers(container)) {
					if (!(observer instanceof SubLevelPhysicsSystem)) {
						observer.tick(container);
					}
				}
				container.getHoldingChunkMap().processChanges();
			}
		} finally {
			COLLECTED.clear();
			driving = false;
		}
	}
	
	private static List<SubLevelObserver> observers(ServerSubLevelContainer container) {
		// Copy, as the observer list may change while observers tick.
		return List.copyOf(((IPSubLevelContainerAccessor) container).ip_getObservers());
	}
	
	/**
	 * Steps all collected systems together: per substep, the pre-substep phase of all
	 * dimensions, then the physics tick of all, then the post-substep phase of all. All
	 * dimensions use the substep count of the first entry.
	 */
	private static void stepAll(List<Entry> entries) {
		// entries is non-empty here because drive calls this only when COLLECTED has entries.
		int substeps = entries.get(0).system().getConfig().substepsPerTick;
		if (!loggedSubsteps) {
			for (Entry entry : entries) {
				if (entry.system().getConfig().substepsPerTick != substeps) {
					loggedSubsteps = true;
					LOGGER.warn("[IPPhysics] substeps per tick differ between dimensions; all use {} from {} (logged once)",
							substeps, entries.get(0).level().dimension().location());
					break;
				}
			}
		}
		// One server tick is 0.05 s; with 4 substeps each step advances 0.0125 s.
		double timeStep = 0.05 / substeps;
		
		// Only the last entry with an ipa_rapier pipeline steps the world; the earlier ones run
		// their physics tick with stepWorld cleared.
		int stepped = -1;
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).system().getPipeline() instanceof RapierPhysicsPipeline) {
				stepped = i;
			}
		}
		
		for (Entry entry : entries) {
			guarded(entry, () -> entry.system().getPipeline().prePhysicsTicks());
		}
		
		for (int substep = 0; substep < substeps; substep++) {
			for (Entry entry : entries) {
				((IPSubLevelPhysicsSystemAccessor) entry.system()).ip_setCurrentSubstep(substep);
				guarded(entry, () -> preSubstep(entry, timeStep));
			}
			
			// Set around the whole physics phase of every dimension, not per entry, so callbacks
			// fired during any dimension's tick see it true.
			SubLevelPhysicsSystem.IN_PHYSICS_STEP = true;
			try {
				for (int i = 0; i < entries.size(); i++) {
					Entry entry = entries.get(i);
					boolean last = i == stepped;
					guarded(entry, () -> {
						// Earlier dimensions only contribute to the shared world; only the chosen
						// entry advances it, so bodies move once per substep.
						RapierPhysicsPipeline.stepWorld = last;
						try {
							entry.system().getPipeline().physicsTick(timeStep);
						} finally {
							// Back to the default.
							RapierPhysicsPipeline.stepWorld = true;
						}
					});
				}
			} finally {
				SubLevelPhysicsSystem.IN_PHYSICS_STEP = false;
			}
			
			for (Entry entry : entries) {
				guarded(entry, () -> postSubstep(entry, timeStep));
			}
		}
		
		for (Entry entry : entries) {
			guarded(entry, () -> entry.system().getPipeline().postPhysicsTicks());
			((IPSubLevelPhysicsSystemAccessor) entry.system()).ip_setCurrentSubstep(substeps);
		}
	}
	
	private static void preSubstep(Entry entry, double timeStep) {
		SubLevelPhysicsSystem system = entry.system();
		ServerSubLevelContainer container = entry.container();
		for (ServerSubLevel subLevel : container.getAllSubLevels()) {
			// Each pass rechecks removal because the calls in an earlier pass may remove
			// sub-levels.
			if (subLevel.isRemoved()) continue;
			subLevel.prePhysicsTickBegin();
		}
		for (ServerSubLevel subLevel : container.getAllSubLevels()) {
			if (subLevel.isRemoved()) continue;
			subLevel.updateMergedMassData((float) system.getPartialPhysicsTick());
		}
		for (ServerSubLevel subLevel : container.getAllSubLevels()) {
			if (subLevel.isRemoved()) continue;
			subLevel.prePhysicsTick(system, system.getPhysicsHandle(subLevel), timeStep);
		}
		SableEventPublishPlatform.INSTANCE.prePhysicsTick(system, timeStep);
		for (ServerSubLevel subLevel : container.getAllSubLevels()) {
			if (subLevel.isRemoved()) continue;
			subLevel.applyQueuedForces(system, system.getPhysicsHandle(subLevel), timeStep);
		}
	}
	
	private static void postSubstep(Entry entry, double timeStep) {
		SubLevelPhysicsSystem system = entry.system();
		IPSubLevelPhysicsSystemAccessor access = (IPSubLevelPhysicsSystemAccessor) system;
		// Removals are processed before poses are updated, so poses are not written for removed
		// sub-levels.
		entry.container().processSubLevelRemovals();
		access.ip_updateAllPoses(entry.container());
		// Wake the bodies queued for wake-up.
		Collection<ArbitraryPhysicsObject> wakeUps = access.ip_getQueuedWakeUps();
		for (ArbitraryPhysicsObject object : wakeUps) {
			object.wakeUp();
		}
		// Cleared after waking so the same bodies are not woken again next substep.
		wakeUps.clear();
		SableEventPublishPlatform.INSTANCE.postPhysicsTick(system, timeStep);
	}
	
	/**
	 * Runs one phase with {@code currentlySteppingSystem} set to the entry's system (cleared
	 * afterwards) and wraps any exception in a crash report naming the dimension.
	 */
	private static void guarded(Entry entry, Runnable phase) {
		SubLevelPhysicsSystem.currentlySteppingSystem = entry.system();
		try {
			phase.run();
		} catch (Exception e) {
			CrashReport crashReport = CrashReport.forThrowable(e, "Sable ticking physics (fused step)");
			CrashReportCategory category = crashReport.addCategory("Current physics state");
			category.setDetail("Dimension", entry.level().dimension());
			throw new ReportedException(crashReport);
		} finally {
			SubLevelPhysicsSystem.currentlySteppingSystem = null;
		}
	}
}
