package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import net.minecraft.network.protocol.Packet;

import org.slf4j.Logger;

/**
 * Common-side bridge to the client half of the ship-through-portal sync
 * ({@code IPSablePortalSyncClient}).
 * <p>
 * When the client half cannot be loaded on this side (e.g. a dedicated server), the
 * feature is disabled for the session; other failures are logged once.
 */
public final class IPSablePortalSync {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Set on the current thread while a packet is relayed with a forced redirect;
     * {@link IPSableCompatHelper#isDimensionAgnosticPacket} then treats the packet as
     * an ordinary one.
     */
    private static final ThreadLocal<Boolean> FORCE_REDIRECT =
        ThreadLocal.withInitial(() -> Boolean.FALSE);
    
    private IPSablePortalSync() {
    }
    
    //Set once the client half turned out to be absent on this side; it is not
    //retried afterwards.
    private static volatile boolean clientHalfAbsent;
    
    private static boolean isAbsent(final Throwable error) {
        Throwable cause = error;
        while (cause != null) {
            //a linkage error or an "invalid dist" message means the client half
            //cannot be loaded here
            if (cause instanceof LinkageError
                || (cause.getMessage() != null
                    && cause.getMessage().contains("invalid dist"))) {
                return true;
            }
            // This guards against a cause that points to itself; longer cycles in the cause chain
            // are not detected.
            if (cause.getCause() == cause) {
                break;
            }
            cause = cause.getCause();
        }
        return false;
    }
    
    /**
     * Classify a client-half failure: absence of the client half disables the feature
     * for the session; anything else is left to the caller to log.
     */
    private static boolean noteFailure(final Throwable error, final String feature) {
        if (isAbsent(error)) {
            clientHalfAbsent = true;
            LOGGER.debug(
                "[IPShipThroughPortal] client half absent on this side (normal on a dedicated server); {} disabled for this session: {}",
                feature, error.toString()
            );
            return true;
        }
        return false;
    }
    
    /**
     * Begin a forced-redirect scope on the current thread.
     */
    public static void beginForceRedirect() {
        // Callers must pair this with endForceRedirect, preferably in a finally block, or the
        // thread stays redirected.
        FORCE_REDIRECT.set(true);
    }
    
    public static void endForceRedirect() {
        FORCE_REDIRECT.set(false);
    }
    
    public static boolean isForceRedirect() {
        return FORCE_REDIRECT.get();
    }
    
    /**
     * Tick portal-side worlds through the client half, unless it is absent.
     */
    public static void tickPortalSideWorlds() {
        if (!clientHalfAbsent) {
            try {
                IPSablePortalSyncClient.tickPortalSideWorlds();
            }
            catch (final Throwable e) {
                if (noteFailure(e, "portal-side craft animation")) {
                    return;
                }
                //log only once
                if (!clientErrorLogged) {
                    clientErrorLogged = true;
                    LOGGER.warn(
                        "[IPShipThroughPortal] portal-side tick unavailable; craft will not animate through portals: {}",
                        e.toString()
                    );
                }
            }
        }
    }
    
    /**
     * Client entry point. Hands {@code packet} for {@code dimId} to the client half.
     * Returns {@code true} when it was handled; {@code false} when the client half is
     * absent or failed.
     */
    public static boolean handleClientRedirected(final int dimId, final Packet<?> packet) {
        if (clientHalfAbsent) {
            return false;
        }
        try {
            // Once clientHalfAbsent is set, this method returns false without ever touching the
            // client class.
            return IPSablePortalSyncClient.handle(dimId, packet);
        }
        catch (final Throwable e) {
            if (noteFailure(e, "cross-portal craft display")) {
                return false;
            }
            if (!clientErrorLogged) {
                clientErrorLogged = true;
                LOGGER.error(
                    "[IPShipThroughPortal] client-side apply failed; craft will not show through portals: {}",
                    e.toString(), e
                );
            }
            return false;
        }
    }
    
    private static boolean clientErrorLogged;
}
