/*
 * Abstract base for events about one portal, which is exposed as a public final field.
 */
package de.dravetra.imm_ptl.events;

import net.neoforged.bus.api.Event;

import velretix.imm_ptl.core.portal.Portal;

public abstract class PortalEvent extends Event {
    
    public final Portal portal;
    
    protected PortalEvent(Portal portal) {
        this.portal = portal;
    }
}
