package velretix.imm_ptl.core.compat.sable_straddle;

import java.util.UUID;

/**
 * Public write access to the client-side seat-proxy registry.
 */
public final class IPSeatProxiesClientAccess {
    private IPSeatProxiesClientAccess() {
    }

    public static void add(UUID proxyId) {
        // Always writes the client-side set; the server set is only reachable from inside the
        // package.
        IPSeatProxies.add(proxyId, true);
    }

    public static void remove(UUID proxyId) {
        IPSeatProxies.remove(proxyId, true);
    }
}
