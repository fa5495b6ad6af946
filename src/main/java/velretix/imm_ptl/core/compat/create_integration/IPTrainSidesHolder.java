package velretix.imm_ptl.core.compat.create_integration;

/** Holder of an {@link IPCreateTrainSides.State}. */
public interface IPTrainSidesHolder {
    /**
     * The state held by this object for IPCreateTrainSides.
     */
    IPCreateTrainSides.State ip_trainSides();
}
