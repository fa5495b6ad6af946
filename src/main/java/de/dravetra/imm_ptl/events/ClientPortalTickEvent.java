/*
 * Portal event type carrying the single portal it was constructed with.
 */
package de.dravetra.imm_ptl.events;

import velretix.imm_ptl.core.portal.Portal;

public class ClientPortalTickEvent extends PortalEvent {
    
    public ClientPortalTickEvent(Portal portal) {
        super(portal);
    }
}
