package velretix.imm_ptl.core.compat.create_integration;

/**
 * The train side a carriage's contraption entity belongs to.
 */
public interface IPCarriageSideHolder
{
    /**
     * Returns what ip_setTrainSide last stored; the initial value is left to implementers.
     */
    String ip_getTrainSide();
    void ip_setTrainSide(String kind);
}
