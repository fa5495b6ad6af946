// Stand-in for Create's Contraption (the blocks a moving structure carries): the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
package com.simibubi.create.content.contraptions;

public abstract class Contraption {
    public AbstractContraptionEntity entity;
    /** Bumped whenever the client's copy of the structure has to be built again. */
    private int clientStructureVersion;

    public void invalidateClientContraptionStructure() {
        clientStructureVersion++;
    }

    public void invalidateClientContraptionChildren() {
        clientStructureVersion++;
    }
}
