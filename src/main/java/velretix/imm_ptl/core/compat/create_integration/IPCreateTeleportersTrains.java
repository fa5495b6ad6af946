package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.trains.track.TrackBlockEntity;

import net.neoforged.fml.ModList;

/**
 * Detects track segments tagged by the CreateTeleporters mod (optional).
 */
public final class IPCreateTeleportersTrains {

    private static final String BASE = "CTPTrainBase";
    private static final String TARGET_BASE = "CTPTrainTargetBase";

    private IPCreateTeleportersTrains() {
    }

    /** Whether the segment carries the CreateTeleporters mod's base markers while that mod is loaded. */
    public static boolean isLeftToIt(TrackBlockEntity track) {
        // Both conditions are needed: a marker by itself is ignored while the mod is not loaded.
        return (track.getPersistentData().contains(BASE) || track.getPersistentData().contains(TARGET_BASE))
            && ModList.get().isLoaded("createteleporters");
    }

    /**
     * Removes the mod's base markers from the segment.
     */
    public static void untag(TrackBlockEntity track) {
        // Both markers are removed, and removing an absent key does nothing.
        track.getPersistentData().remove(BASE);
        track.getPersistentData().remove(TARGET_BASE);
    }
}
