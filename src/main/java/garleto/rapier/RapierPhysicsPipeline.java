package garleto.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * A level's physics world in ipa_rapier. All levels' pipelines share one native world; only the
 * pipeline that {@link #stepWorld} allows advances it in a physics tick.
 */
public final class RapierPhysicsPipeline implements PhysicsPipeline {
	/** Whether this tick's stepping pipeline advances the shared world. */
	public static boolean stepWorld = true;

	private final ServerLevel level;
	/**
	 * 0 stands for no scene; getSceneHandle throws rather than pass it to native code.
	 */
	private long sceneHandle;

	public RapierPhysicsPipeline(ServerLevel level) {
		this.level = level;
		// This loads Rapier3D; when the library did not load, createScene throws, so check
		// Rapier3D.isLoaded() before making a pipeline.
		this.sceneHandle = Rapier3D.createScene();
	}

	/** @throws IllegalStateException when the scene is not there (any more) */
	public long getSceneHandle() {
		if (sceneHandle == 0L) {
			throw new IllegalStateException("no ipa_rapier scene for " + level.dimension().location());
		}
		return sceneHandle;
	}

	@Override
	public void prePhysicsTicks() {
	}

	@Override
	public void physicsTick(double timeStep) {
		// When false, this pipeline's tick does nothing, so the shared world is not stepped again
		// by another level's pipeline.
		if (stepWorld) {
			Rapier3D.stepScene(getSceneHandle(), timeStep);
		}
	}

	@Override
	public void postPhysicsTicks() {
	}

	@Override
	public void handleChunkSectionAddition(LevelChunkSection section, int x, int y, int z, boolean uploadOnly) {
	}
}
