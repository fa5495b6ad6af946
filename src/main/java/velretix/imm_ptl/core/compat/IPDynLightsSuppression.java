package velretix.imm_ptl.core.compat;

import java.util.Set;

/**
 * Entities whose dynamic lights are currently suppressed.
 * <p>
 * The set is replaced as a whole rather than changed in place; the field is volatile so a reader on another thread
 * sees the latest set.
 */
public final class IPDynLightsSuppression {
    
    /**
     * The entities currently suppressed, as vanilla {@code Entity} references.
     */
    public static volatile Set<Object> suppressed = Set.of();
    
    /**
     * Holds only static state and is never instantiated.
     */
    private IPDynLightsSuppression() {}
}
