package garleto.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.ApiStatus;

/**
 * Native extension calls for the Rapier physics pipeline.
 */
@ApiStatus.Internal
public final class RapierExt {

	/**
	 * Number of doubles in one packed clip-region set.
	 */
	public static final int CLIP_REGION_DOUBLES = 16;

	/**
	 * Anchor carrier kinds accepted by {@link #setImageAnchor}.
	 */
	public static final int ANCHOR_CARRIER_IS_SOURCE = 0;
	/**
	 * Passed unchanged to native code as carrierKind; renumbering them changes which carrier is
	 * meant.
	 */
	public static final int ANCHOR_CARRIER_IS_DESTINATION = 1;

	/**
	 * Static methods only; the private constructor blocks instantiation.
	 */
	private RapierExt() {
	}

	/**
	 * Returns the Rapier scene handle for the given level's physics pipeline
	 * if it is a {@link RapierPhysicsPipeline}, else 0.
	 */
	public static long sceneHandle(final ServerLevel level) {
		final SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
		// A level with no sub-level physics system has no scene, so it returns 0.
		if (system == null) {
			return 0L;
		}

		final PhysicsPipeline pipeline = system.getPipeline();
		// Any other pipeline type has no Rapier scene and falls through to 0.
		if (pipeline instanceof final RapierPhysicsPipeline rapier) {
			// The getter's IllegalStateException is folded into 0, so callers test one value
			// before passing the handle to the native methods.
			try {
				return rapier.getSceneHandle();
			} catch (final IllegalStateException ignored) {
				return 0L;
			}
		}

		return 0L;
	}

	/**
	 * Sets the clip regions of a body in the scene.
	 */
	public static native void setClipRegions(long sceneHandle, int bodyIndex, double[] regions);

	/**
	 * Creates an image collider for a body and returns its handle.
	 */
	public static native long createImageCollider(
			long sceneHandle,
			int bodyIndex,
			double localOriginX, double localOriginY, double localOriginZ,
			double rx, double ry, double rz, double rw
	);

	/**
	 * Updates the prefix transform of an image collider.
	 */
	public static native void setImagePrefix(
			long sceneHandle,
			long handle,
			final double originX, final double originY, final double originZ,
			final double rx, final double ry, final double rz, final double rw
	);

	/**
	 * Removes an image collider previously created by
	 * {@link #createImageCollider}.
	 */
	public static native void removeImageCollider(long sceneHandle, int bodyIndex, long imageHandle);

	/**
	 * Sets the clip regions of an image collider.
	 */
	public static native void setImageClipRegions(long sceneHandle, int bodyIndex, long imageHandle, final double[] regions);

	/**
	 * Anchors an image collider to a carrier.
	 *
	 * @param carrierKind {@link #ANCHOR_CARRIER_IS_SOURCE} or {@link #ANCHOR_CARRIER_IS_DESTINATION}.
	 */
	public static native void setImageAnchor(
			long sceneHandle,
			long imageHandle,
			int carrierKind,
			int carrierIndex,
			double ox, double oy, double oz,
			double rx, double ry, double rz, double rw
	);

	/**
	 * Sets the clip regions of an anchored image collider.
	 */
	public static native void setAnchoredClipRegions(long sceneHandle, int bodyIndex, long imageHandle, int carrier, double[] regions);

	/**
	 * Creates a portal-rim collider and returns its handle.
	 */
	public static native int createPortalRim(
			long sceneHandle,
			double ox, double oy, double oz,
			double radius
	);

	/**
	 * Sets a portal-rim collider's position and rotation.
	 */
	public static native void setPortalRimTransform(
			long sceneHandle,
			int rimHandle,
			double localOriginX, double localOriginY, double localOriginZ,
			double rx, double ry, double rz, double rw
	);

	/**
	 * Removes a collider created by {@link #createPortalRim}.
	 */
	public static native void removePortalRim(long sceneHandle, int rimHandle);

	/**
	 * Marks the bodies at {@code bodyIndexA} and {@code bodyIndexB}
	 * as exempt (or not) from collision with each other.
	 */
	public static native void setBodyPairExclusion(long sceneHandle, int bodyIndexA, int bodyIndexB, boolean registeredExempt);
}
