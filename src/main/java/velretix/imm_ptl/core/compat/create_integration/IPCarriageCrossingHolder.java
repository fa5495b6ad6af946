package velretix.imm_ptl.core.compat.create_integration;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the last portal crossing decided for a carriage contraption entity.
 */
public interface IPCarriageCrossingHolder
{
    /**
     * Null until a crossing is set, and after it is cleared by setting null.
     */
    @Nullable IPCreateCarriageCrossing.Crossing ip_getCrossing();
    void ip_setCrossing(@Nullable IPCreateCarriageCrossing.Crossing crossing);

    /** Key the carriage was last rendered with. */
    long ip_getRenderedKey();
    void ip_setRenderedKey(long key);
}
