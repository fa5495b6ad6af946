package velretix.imm_ptl.core.portal.animation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.network.ImmPtlNetworking;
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
    
    /** Server tick of the portal: applies the drivers and moves the cluster; each portal moved is synced to the clients. */
    public void tick(Portal portal) {
        if (thisSideAnimations.isEmpty()) {
            return;
        }
        // Taken once, on the first animated tick. Drivers give their change from this state, not
        // from last tick's, so their changes never pile up.
        if (thisSideReferenceState == null) {
            thisSideReferenceState = portal.getThisSideState();
        }
        UnilateralPortalState state = thisSideReferenceState;
        long time = portal.level().getGameTime();
        for (Iterator<PortalAnimationDriver> it = thisSideAnimations.iterator(); it.hasNext(); ) {
            // Partial tick 0: the server only works in whole ticks.
            DeltaUnilateralPortalState delta = it.next().getAnimationResult(time, 0);
            if (delta == null) {
                // A finished driver is dropped during the loop; the drivers after it still apply.
                // Deltas apply in list order, and turns do not commute, so the order counts.
                it.remove();
                continue;
            }
            state = state.apply(delta);
        }
        // No reload and no sync when nothing moved.
        if (state.equals(portal.getThisSideState())) {
            return;
        }
        // Read before this portal moves: after the move, the search by geometry would no longer
        // match the other portals at their old places.
        PortalExtension extension = PortalExtension.get(portal);
        Portal flipped = extension.flippedPortal;
        Portal reverse = extension.reversePortal;
        Portal parallel = extension.parallelPortal;
        portal.setThisSideState(state);
        portal.reloadPortal();
        ImmPtlNetworking.sendPortalSync(portal);
        if (flipped != null) {
            flipped.setThisSideState(state.getFlipped());
            flipped.reloadPortal();
            ImmPtlNetworking.sendPortalSync(flipped);
        }
        if (reverse != null) {
            // The reverse portal's far side is this side seen from behind; the parallel portal's
            // far side is this side as it is.
            reverse.setOtherSideState(state.getFlipped());
            reverse.reloadPortal();
            ImmPtlNetworking.sendPortalSync(reverse);
        }
        if (parallel != null) {
            parallel.setOtherSideState(state);
            parallel.reloadPortal();
            ImmPtlNetworking.sendPortalSync(parallel);
        }
    }
    
    /**
     * The reference states and the drivers, each under its type id: saved with the portal and sent with its sync.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        if (thisSideReferenceState != null) {
            tag.put("thisSideReferenceState", thisSideReferenceState.toTag());
        }
        if (otherSideReferenceState != null) {
            tag.put("otherSideReferenceState", otherSideReferenceState.toTag());
        }
        ListTag drivers = new ListTag();
        for (PortalAnimationDriver driver : thisSideAnimations) {
            CompoundTag entry = new CompoundTag();
            // One single-key compound per driver, keyed by its type id, so that readFromTag can
            // pick the reader.
            entry.put(driver.getTypeId(), driver.toTag());
            drivers.add(entry);
        }
        tag.put("thisSideAnimations", drivers);
        return tag;
    }
    
    /** Takes the data of {@link #toTag}; a driver whose type has no reader (its mod is absent) is left out. */
    public void readFromTag(CompoundTag tag) {
        thisSideReferenceState = tag.contains("thisSideReferenceState")
            ? UnilateralPortalState.fromTag(tag.getCompound("thisSideReferenceState")) : null;
        otherSideReferenceState = tag.contains("otherSideReferenceState")
            ? UnilateralPortalState.fromTag(tag.getCompound("otherSideReferenceState")) : null;
        // Cleared so that the tag's drivers replace the current ones instead of adding to them.
        thisSideAnimations.clear();
        ListTag drivers = tag.getList("thisSideAnimations", Tag.TAG_COMPOUND);
        for (int i = 0; i < drivers.size(); i++) {
            CompoundTag entry = drivers.getCompound(i);
            // Every key of an entry is read; keys with no reader are skipped without error.
            for (String typeId : entry.getAllKeys()) {
                Function<CompoundTag, PortalAnimationDriver> reader = PortalAnimationDriver.READERS.get(typeId);
                if (reader != null) {
                    thisSideAnimations.add(reader.apply(entry.getCompound(typeId)));
                }
            }
        }
    }
}
