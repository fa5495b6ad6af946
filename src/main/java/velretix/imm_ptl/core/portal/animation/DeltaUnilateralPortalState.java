package velretix.imm_ptl.core.portal.animation;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.q_misc_util.my_util.DQuaternion;

/** A change of one portal side: a move and a turn; null parts mean no change. */
public record DeltaUnilateralPortalState(@Nullable Vec3 offset, @Nullable DQuaternion rotation) {
    /** The change that {@link UnilateralPortalState#apply applied} to {@code from} gives {@code to}. */
    public static DeltaUnilateralPortalState fromDiff(UnilateralPortalState from, UnilateralPortalState to) {
        // rotation = to × conj(from), so rotation × from gives to again; the conjugate is the
        // inverse only for unit quaternions, and normalizing keeps rounding from adding up.
        return new DeltaUnilateralPortalState(
            to.position().subtract(from.position()),
            to.orientation().hamiltonProduct(from.orientation().getConjugated()).normalize()
        );
    }
}
