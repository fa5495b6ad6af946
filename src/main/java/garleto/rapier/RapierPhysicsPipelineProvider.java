/*
 * Supplies physics pipelines to the physics system, where each call builds a new Rapier-based
 * pipeline bound to the given server level.
 */
package garleto.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineProvider;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a new {@link RapierPhysicsPipeline} for a level.
 */
public final class RapierPhysicsPipelineProvider implements PhysicsPipelineProvider {

	@Override
	@NotNull
	public PhysicsPipeline createPipeline(@NotNull final ServerLevel level) {
		// Nothing is cached, so repeated calls for one level return separate pipelines.
		return new RapierPhysicsPipeline(level);
	}
}
