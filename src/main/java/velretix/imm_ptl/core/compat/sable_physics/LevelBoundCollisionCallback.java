package velretix.imm_ptl.core.compat.sable_physics;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Wraps a block collision callback so that {@link SubLevelPhysicsSystem#currentlySteppingSystem}
 * points at the physics system of this callback's level while the callback runs; the previous
 * value is restored afterwards.
 */
public final class LevelBoundCollisionCallback implements BlockSubLevelCollisionCallback {

	private final BlockSubLevelCollisionCallback delegate;
	private final ServerLevel level;

	public LevelBoundCollisionCallback(BlockSubLevelCollisionCallback delegate, ServerLevel level) {
		this.delegate = delegate;
		this.level = level;
	}

	@Override
	public double[] onCollision(
			int idx0,
			int idx1,
			int idx2,
			int idx3,
			int idx4,
			int idx5,
			double jx,
			double jy,
			double jz,
			double impulse,
			boolean reverseOrder
	) {
		return withBinding(() -> delegate.onCollision(idx0, idx1, idx2, idx3, idx4, idx5, jx, jy, jz, impulse, reverseOrder));
	}

	@Override
	public CollisionResult sable$onCollision(BlockPos pos0, @Nullable BlockPos pos1, Vector3d jp, double impulse) {
		return withBinding(() -> delegate.sable$onCollision(pos0, pos1, jp, impulse));
	}

	@FunctionalInterface
	private interface CallbackInvoker<T> {
		T invoke();
	}

	private <T> T withBinding(CallbackInvoker<T> invoker) {
		// The previous value is saved and restored rather than cleared, so a callback fired inside
		// guarded leaves that phase's binding intact.
		SubLevelPhysicsSystem previous = SubLevelPhysicsSystem.currentlySteppingSystem;
		SubLevelPhysicsSystem.currentlySteppingSystem = system(previous);
		try {
			return invoker.invoke();
		} finally {
			SubLevelPhysicsSystem.currentlySteppingSystem = previous;
		}
	}

	/**
	 * The physics system of this callback's level, or {@code fallback} if the level has none.
	 */
	private SubLevelPhysicsSystem system(SubLevelPhysicsSystem fallback) {
		// Looked up on every call, not cached, so the binding follows the level's current system.
		SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
		return system != null ? system : fallback;
	}
}
