package velretix.imm_ptl.core.compat.ship_portals;

import java.util.UUID;

/**
 * Implemented by an animation mount that rides a physics ship (a Sable sub-level).
 */
public interface IPShipMount {
	/** The id of the ship this portal is mounted on. */
	UUID carrier();
}
