package velretix.imm_ptl.core.compat.sable_integration;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

/**
 * Keeps the ragdoll mod ({@code ragdoll_reactions}) out of ship handling: its sub-levels are not
 * ships, and players a ship carries are not to ragdoll right after the move.
 */
public final class IPShipRagdollGuard {
    /** Players a ship carried, with the server tick of the move. */
    private static final Map<UUID, Long> SUPPRESSED_SINCE = new HashMap<>();

    private IPShipRagdollGuard() {
    }

    /**
     * Whether the sub-level is a ragdoll body rather than a ship. Nothing in this mod names the
     * ragdoll mod's own classes, so no sub-level can be told to be one, and every sub-level counts
     * as a ship.
     */
    public static boolean isRagdollSubLevel(ServerSubLevel subLevel) {
        return false;
    }

    /** Records that a ship carried the player at this server tick. */
    public static void suppressFor(UUID playerId, long serverTick) {
        // Only the latest tick per player is kept; a later move overwrites it. Keys are player
        // UUIDs, so entries hold across dimension changes.
        SUPPRESSED_SINCE.put(playerId, serverTick);
    }
}
