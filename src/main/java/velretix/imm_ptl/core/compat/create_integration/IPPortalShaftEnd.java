package velretix.imm_ptl.core.compat.create_integration;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Read/write access to the portal-rotation state of a shaft end.
 */
public interface IPPortalShaftEnd {
    float ip$getPortalSpeed();
    
    void ip$setPortalSpeed(float speed);
    
    @Nullable
    Direction ip$getPortalSide();
    
    void ip$setPortalSide(@Nullable Direction side);
    
    float ip$getPortalCapacity();
    
    void ip$setPortalCapacity(float capacity);
    
    float ip$getPortalLoad();
    
    void ip$setPortalLoad(float load);
    
    /**
     * This shaft's capacity in its network.
     */
    float ip$getNetworkCapacity();
    
    /** This shaft's stress in its network. */
    float ip$getNetworkStress();
    
    /**
     * Whether this shaft is driven through a portal.
     */
    boolean ip$isPortalDriven();
    
    /**
     * Whether any of the portal speed, load or capacity is non-zero.
     */
    default boolean ip$hasPortalState() {
        return ip$getPortalSpeed() != 0 || ip$getPortalLoad() != 0 || ip$getPortalCapacity() != 0;
    }
}
