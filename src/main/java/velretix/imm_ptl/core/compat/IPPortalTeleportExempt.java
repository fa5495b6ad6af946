package velretix.imm_ptl.core.compat;

/**
 * Marker for entities that are exempt from portal teleportation.
 */
public interface IPPortalTeleportExempt {}
