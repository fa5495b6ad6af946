/*
 * Empty event type that carries no data; listeners react to the type alone.
 */
package de.dravetra.imm_ptl.events;

import net.neoforged.bus.api.Event;

public class ClientCleanupEvent extends Event {
}
