// Stand-in for Create's CarriageContraption (the blocks of a train carriage): the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.Contraption;

public class CarriageContraption extends Contraption {
    /** The blocks (along the carriage) kept on this side of a portal; all of them when not in a portal. */
    public int portalCutoffMin = Integer.MIN_VALUE;
    public int portalCutoffMax = Integer.MAX_VALUE;

    public boolean notInPortal() {
        return portalCutoffMin == Integer.MIN_VALUE && portalCutoffMax == Integer.MAX_VALUE;
    }
}
