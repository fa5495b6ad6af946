/*
 * Portal event type holding just the portal given at construction.
 */
package de.dravetra.imm_ptl.events;

import velretix.imm_ptl.core.portal.Portal;

public class PortalDisposeEvent extends PortalEvent {
    
    public PortalDisposeEvent(Portal portal) {
        super(portal);
    }
}
