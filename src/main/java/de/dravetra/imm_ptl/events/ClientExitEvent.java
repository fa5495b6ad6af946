/*
 * Empty event type with no fields; posting it signals the event alone.
 */
package de.dravetra.imm_ptl.events;

import net.neoforged.bus.api.Event;

public class ClientExitEvent extends Event {
}
