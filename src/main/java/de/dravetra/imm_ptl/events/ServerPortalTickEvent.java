/*
 * Portal event type carrying only the portal passed to its constructor.
 */
package de.dravetra.imm_ptl.events;

import velretix.imm_ptl.core.portal.Portal;

public class ServerPortalTickEvent extends PortalEvent {
    
    public ServerPortalTickEvent(Portal portal) {
        super(portal);
    }
}
