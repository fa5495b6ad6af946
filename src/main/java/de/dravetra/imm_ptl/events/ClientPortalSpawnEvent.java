/*
 * Portal event type whose only data is the portal passed to its constructor.
 */
package de.dravetra.imm_ptl.events;

import velretix.imm_ptl.core.portal.Portal;

public class ClientPortalSpawnEvent extends PortalEvent {
    
    public ClientPortalSpawnEvent(Portal portal) {
        super(portal);
    }
}
