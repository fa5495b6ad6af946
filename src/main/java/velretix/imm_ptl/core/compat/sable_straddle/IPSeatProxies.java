package velretix.imm_ptl.core.compat.sable_straddle;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

/**
 * The registry of IP seat-proxy entities, one set per side.
 */
public final class IPSeatProxies {
    /** The entity tag marking a seat proxy. */
    public static final String TAG = "ip_aeronautics_seat_proxy";

    // One set per side, so client proxies and server proxies in the same JVM are kept apart.
    private static final Set<UUID> SERVER = ConcurrentHashMap.newKeySet();
    /**
     * Concurrent sets, since the client access class can write from a different thread than the
     * one reading.
     */
    private static final Set<UUID> CLIENT = ConcurrentHashMap.newKeySet();

    private IPSeatProxies() {
    }

    public static boolean isProxy(Entity entity) {
        // The entity's own level decides which side's set is checked, so a proxy id known only on
        // one side is not matched on the other.
        return entity != null && (entity.level().isClientSide() ? CLIENT : SERVER).contains(entity.getUUID());
    }

    static void add(UUID proxy, boolean clientSide) {
        (clientSide ? CLIENT : SERVER).add(proxy);
    }

    static void remove(UUID proxy, boolean clientSide) {
        (clientSide ? CLIENT : SERVER).remove(proxy);
    }

    /** Whether the server side tracks this uuid as a proxy. */
    static boolean isServerProxy(UUID proxy) {
        return SERVER.contains(proxy);
    }

    /** Drop one side's entire tracking set. */
    static void clear(boolean clientSide) {
        (clientSide ? CLIENT : SERVER).clear();
    }
}
