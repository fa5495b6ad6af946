package velretix.imm_ptl.core.portal.animation;

import org.jetbrains.annotations.Nullable;

/** Moves one side of a portal over time, relative to that side's reference state. */
public interface PortalAnimationDriver {
    /**
     * The change from the reference state at this time; null when the driver is done and is to be dropped.
     */
    @Nullable
    DeltaUnilateralPortalState getAnimationResult(long gameTime, float partialTicks);
}
