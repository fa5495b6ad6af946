// Stand-in for Create's BogeySizes: the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
package com.simibubi.create.content.trains.bogey;

public class BogeySizes {
    /** A bogey size: the wheel radius. */
    public record BogeySize(float wheelRadius) {
    }
}
