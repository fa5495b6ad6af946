package velretix.imm_ptl.core.ducks;

/** Duck interface for the server's tracker of one entity. */
public interface IETrackedEntity {
    /**
     * Removes the entity from every client that sees it and forgets those clients, so that the next tracker update
     * sends it to them again, fresh.
     */
    void ip_onDimensionRemove();
}
