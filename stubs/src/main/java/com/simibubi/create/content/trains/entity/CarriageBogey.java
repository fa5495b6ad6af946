// Stand-in for Create's CarriageBogey (a bogey and its two wheel points): the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class CarriageBogey {
    public Carriage carriage;
    AbstractBogeyBlock<?> type;
    Couple<TravellingPoint> points;

    public CarriageBogey(AbstractBogeyBlock<?> type, TravellingPoint point, TravellingPoint point2) {
        this.type = type;
        this.points = Couple.create(point, point2);
    }

    public TravellingPoint leading() {
        return points.getFirst();
    }

    public TravellingPoint trailing() {
        return points.getSecond();
    }

    /** The dimension both points are in; none while on no edge, on a portal link or split between dimensions. */
    public ResourceKey<Level> getDimension() {
        TravellingPoint leading = leading();
        TravellingPoint trailing = trailing();
        if (leading.edge == null || trailing.edge == null || leading.edge.isInterDimensional() || trailing.edge.isInterDimensional()) {
            return null;
        }
        ResourceKey<Level> dimension = leading.node1.getLocation().dimension;
        return dimension.equals(trailing.node1.getLocation().dimension) ? dimension : null;
    }
}
