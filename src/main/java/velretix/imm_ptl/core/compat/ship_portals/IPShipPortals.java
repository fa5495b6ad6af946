package velretix.imm_ptl.core.compat.ship_portals;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.animation.PortalAnimationDriver;

/** Which portals ride a ship: a portal rides one when a ship mount drives its cluster's animation. */
public final class IPShipPortals {
	private IPShipPortals() {
	}

	/** The feature switch: the {@code shipMountedPortals} setting. */
	public static boolean isEnabled() {
		return IPConfig.getConfig().shipMountedPortals;
	}

	/** The ship mount driving this very portal. */
	public static @Nullable IPShipMount mountOf(Portal portal) {
		// Only the first ship mount among this portal's own animations counts.
		for (PortalAnimationDriver driver : portal.animation.thisSideAnimations) {
			if (driver instanceof IPShipMount mount) {
				return mount;
			}
		}
		return null;
	}

	/** The ship mount of the portal's cluster, kept on its animation holder. */
	public static @Nullable IPShipMount clusterMountOf(Portal portal) {
		// A portal without its own mount still rides when its cluster's holder has one. With no
		// holder it does not ride.
		Portal holder = portal.getAnimationHolder();
		return holder == null ? null : mountOf(holder);
	}

	/** Whether the portal's cluster is attached to a ship. */
	public static boolean isShipMounted(Portal portal) {
		return clusterMountOf(portal) != null;
	}
}
