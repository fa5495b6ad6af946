// Stand-in for Create's TrackShape: the mod is not served by any registry here; only the members this mod calls.
// Only the flat shapes: straight along X or Z, and the four portal ends (named by the side their portal is on).
package com.simibubi.create.content.trains.track;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum TrackShape implements StringRepresentable {
    NONE(null), ZO(new Vec3(0, 0, 1)), XO(new Vec3(1, 0, 0)),
    TN(new Vec3(0, 0, -1)), TS(new Vec3(0, 0, 1)), TE(new Vec3(1, 0, 0)), TW(new Vec3(-1, 0, 0));

    private final Vec3 axis;

    TrackShape(Vec3 axis) {
        this.axis = axis;
    }

    /** The portal end whose portal lies toward {@code face}. */
    public static TrackShape asPortal(Direction face) {
        return switch (face) {
            case NORTH -> TN;
            case SOUTH -> TS;
            case EAST -> TE;
            case WEST -> TW;
            default -> NONE;
        };
    }

    public boolean isPortal() {
        return this == TN || this == TS || this == TE || this == TW;
    }

    /** The track's axes; a portal end's points toward its portal. */
    public List<Vec3> getAxes() {
        return axis == null ? List.of() : List.of(axis);
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase();
    }
}
