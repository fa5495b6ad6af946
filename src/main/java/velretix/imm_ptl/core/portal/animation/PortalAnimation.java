package velretix.imm_ptl.core.portal.animation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalExtension;

/**
 * The animation of a portal's cluster, kept on its holder: the drivers move this side away from
 * {@link #thisSideReferenceState}; the flipped, reverse and parallel portals follow.
 */
public class PortalAnimation {
    public final List<PortalAnimationDriver> thisSideAnimations = new ArrayList<>();
    public @Nullable UnilateralPortalState thisSideReferenceState;
    public @Nullable UnilateralPortalState otherSideReferenceState;
    /** How a change of the portal that is not driven here is shown on clients. */
    public final DefaultPortalAnimation defaultAnimation = new DefaultPortalAnimation();
    
    /** Server tick of the portal: applies the drivers and moves the cluster. */
    public void tick(Portal portal) {
        if (thisSideAnimations.isEmpty()) {
            return;
        }
        if (thisSideReferenceState == null) {
            thisSideReferenceState = portal.getThisSideState();
        }
        UnilateralPortalState state = thisSideReferenceState;
        long time = portal.level().getGameTime();
        for (Iterator<PortalAnimationDriver> it = thisSideAnimations.iterator(); it.hasNext(); ) {
            DeltaUnilateralPortalState delta = it.next().getAnimationResult(time, 0);
            if (delta == null) {
                it.remove();
                continue;
            }
            state = state.apply(delta);
        }
        if (state.equals(portal.getThisSideState())) {
            return;
        }
        PortalExtension extension = PortalExtension.get(portal);
        Portal flipped = extension.flippedPortal;
        Portal reverse = extension.reversePortal;
        Portal parallel = extension.parallelPortal;
        portal.setThisSideState(state);
        portal.reloadPortal();
        if (flipped != null) {
            flipped.setThisSideState(state.getFlipped());
            flipped.reloadPortal();
        }
        if (reverse != null) {
            reverse.setOtherSideState(state.getFlipped());
            reverse.reloadPortal();
        }
        if (parallel != null) {
            parallel.setOtherSideState(state);
            parallel.reloadPortal();
        }
    }
    
    public static class DefaultPortalAnimation {
        /** Over how many ticks a client moves the portal to its new place; 0 moves it at once. */
        public int durationTicks = 10;
    }
}
