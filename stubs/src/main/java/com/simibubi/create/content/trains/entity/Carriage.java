// Stand-in for Create's Carriage (one car of a train, with a record per dimension it is in): the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
// The records hold the carriage's copy there and the anchors it is drawn from; Create's own entity management is not
// stood in.
package com.simibubi.create.content.trains.entity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class Carriage {
    public Train train;
    public int id;
    public Couple<CarriageBogey> bogeys;
    public int bogeySpacing;
    private final Map<ResourceKey<Level>, DimensionalCarriageEntity> entities = new HashMap<>();

    public Carriage(CarriageBogey bogey1, @Nullable CarriageBogey bogey2, int bogeySpacing) {
        this.bogeys = Couple.create(bogey1, bogey2);
        this.bogeySpacing = bogeySpacing;
        bogey1.carriage = this;
        if (bogey2 != null) {
            bogey2.carriage = this;
        }
    }

    public CarriageBogey leadingBogey() {
        return bogeys.getFirst();
    }

    public CarriageBogey trailingBogey() {
        return bogeys.getSecond() == null ? bogeys.getFirst() : bogeys.getSecond();
    }

    public TravellingPoint getLeadingPoint() {
        return leadingBogey().leading();
    }

    public TravellingPoint getTrailingPoint() {
        return trailingBogey().trailing();
    }

    public DimensionalCarriageEntity getDimensional(Level level) {
        return getDimensional(level.dimension());
    }

    /** The record of a dimension, made when there is none yet. */
    public DimensionalCarriageEntity getDimensional(ResourceKey<Level> dimension) {
        return entities.computeIfAbsent(dimension, d -> new DimensionalCarriageEntity());
    }

    /** The carriage in one dimension: its copy there, where it is and where it is turned to. */
    public class DimensionalCarriageEntity {
        public Vec3 positionAnchor;
        public Couple<Vec3> rotationAnchors = Couple.create(null, null);
        public WeakReference<CarriageContraptionEntity> entity = new WeakReference<>(null);
        public TrackNodeLocation pivot;
        public int cutoff;
        public boolean pointsInitialised;

        /** Puts the copy at the anchor, turned along the line between the rotation anchors. */
        public void alignEntity(CarriageContraptionEntity entity) {
            Vec3 first = rotationAnchors.getFirst();
            Vec3 second = rotationAnchors.getSecond();
            if (first != null && second != null) {
                Vec3 diff = first.subtract(second);
                entity.prevYaw = entity.yaw;
                entity.prevPitch = entity.pitch;
                entity.yaw = (float) (Math.atan2(diff.z, diff.x) * 180 / Math.PI) + 180;
                entity.pitch = (float) (Math.atan2(diff.y, Math.sqrt(diff.x * diff.x + diff.z * diff.z)) * 180 / Math.PI) * -1;
            }
            if (positionAnchor != null) {
                entity.setPos(positionAnchor);
            }
        }

        /** Create seats the riders of this copy here; the seat mapping is not stood in. */
        public void updatePassengerLoadout() {
        }

        /** The portal node of the carriage's route in this dimension: an end of a portal link a wheel is on. */
        public TrackNodeLocation findPivot(ResourceKey<Level> dimension, boolean leadingBogey) {
            CarriageBogey bogey = leadingBogey ? leadingBogey() : trailingBogey();
            for (TravellingPoint point : new TravellingPoint[] {bogey.leading(), bogey.trailing()}) {
                if (point.edge != null && point.edge.isInterDimensional()) {
                    for (TrackNodeLocation end : new TrackNodeLocation[] {point.node1.getLocation(), point.node2.getLocation()}) {
                        if (end.dimension.equals(dimension)) {
                            pivot = end;
                            return end;
                        }
                    }
                }
            }
            return pivot;
        }
    }
}
