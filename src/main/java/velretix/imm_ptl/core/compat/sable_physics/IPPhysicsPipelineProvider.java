package velretix.imm_ptl.core.compat.sable_physics;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineProvider;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipelineProvider;

import garleto.rapier.Rapier3D;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Provides the physics pipeline for each dimension: the ipa_rapier pipeline when its
 * preconditions hold, otherwise Sable's stock Rapier pipeline. The choice is made once, on the
 * first pipeline requested.
 *
 * <p>Sable's stock pipeline is used when {@code -Dip_aeronautics.stockPhysics=true} is set, the
 * Sable version is not in {@link #SUPPORTED_SABLE_VERSIONS}, one of {@link #STOCK_BACKEND_MODS} is
 * loaded, or the ipa_rapier natives are unavailable.
 */
@PhysicsPipelineProvider.LoadPriority(IPPhysicsPipelineProvider.PRIORITY)
public final class IPPhysicsPipelineProvider implements PhysicsPipelineProvider {
	
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/**
	 * Must match the LoadPriority annotation value.
	 */
	public static final int PRIORITY = 1100;
	
	/** JVM property that forces Sable's stock pipeline. */
	public static final String KILL_SWITCH_PROPERTY = "ip_aeronautics.stockPhysics";
	
	/** Sable versions the ipa_rapier pipeline is used with. */
	private static final Set<String> SUPPORTED_SABLE_VERSIONS = Set.of("2.0.6");
	
	/** Mods that work only with Sable's own Rapier backend. */
	private static final Set<String> STOCK_BACKEND_MODS = Set.of("pym");
	
	/** True once the ipa_rapier pipeline has been chosen. */
	private static volatile boolean ownBackendActive;
	
	public static boolean isOwnBackendActive() {
		return ownBackendActive;
	}
	
	private final PhysicsPipelineProvider stock = new RapierPhysicsPipelineProvider();
	
	/** Non-null iff the decision resolved to the ipa_rapier backend. */
	private @Nullable PhysicsPipelineProvider own;
	/**
	 * Not volatile or synchronized; the decision assumes pipelines are first requested on one
	 * thread.
	 */
	private boolean decided;
	
	@Override
	public @NotNull PhysicsPipeline createPipeline(@NotNull ServerLevel level) {
		if (!decided) {
			decided = true;
			own = decide();
			// Written once, before any pipeline is returned, so IPFusedPhysicsStep sees the final
			// choice from its first tick onward.
			ownBackendActive = own != null;
		}
		
		if (own != null) {
			// Every later dimension reuses the same decision, so all dimensions share one backend.
			LOGGER.info("[IPPhysics] {}: using the ipa_rapier pipeline", level.dimension().location());
			return own.createPipeline(level);
		}
		LOGGER.info("[IPPhysics] {}: using Sable's stock Rapier pipeline", level.dimension().location());
		return stock.createPipeline(level);
	}
	
	/** @return the ipa_rapier provider iff its preconditions hold, else {@code null} (stock). */
	private static @Nullable PhysicsPipelineProvider decide() {
		// Boolean.getBoolean is true only for the exact value "true", ignoring case; any other
		// value keeps the check passing.
		if (Boolean.getBoolean(KILL_SWITCH_PROPERTY)) {
			LOGGER.info("[IPPhysics] -D{}=true: using Sable's stock physics", KILL_SWITCH_PROPERTY);
			return null;
		}
		
		// A missing Sable mod yields "absent", which is never in the supported set, so the stock
		// pipeline is chosen.
		String sableVersion = ModList.get().getModContainerById("sable")
			.map(container -> container.getModInfo().getVersion().toString())
			.orElse("absent");
		// Exact string match: any other version, even a patch release, falls back to stock.
		if (!SUPPORTED_SABLE_VERSIONS.contains(sableVersion)) {
			LOGGER.warn("[IPPhysics] Sable {} is not one of {}: using Sable's stock physics, ships cannot straddle portals",
					sableVersion, SUPPORTED_SABLE_VERSIONS);
			return null;
		}
		
		for (String modId : STOCK_BACKEND_MODS) {
			if (ModList.get().isLoaded(modId)) {
				LOGGER.warn("[IPPhysics] {} works only with Sable's own Rapier backend: using Sable's"
						+ " stock physics, ships cannot straddle portals", modId);
				return null;
			}
		}
		
		try {
			if (!Rapier3D.isLoaded()) {
				LOGGER.warn("[IPPhysics] ipa_rapier natives unavailable ({}): using Sable's stock physics,"
						+ " ships cannot straddle portals", Rapier3D.getLoadFailure().toString());
				return null;
			}
		} catch (Throwable t) {
			LOGGER.error("[IPPhysics] could not initialise ipa_rapier: using Sable's stock physics", t);
			return null;
		}
		return new garleto.rapier.RapierPhysicsPipelineProvider();
	}
}
