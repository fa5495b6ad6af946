// Stand-in for Create's TrackNodeLocation: the mod is not served by any registry here; only the members this mod calls.
// A node position on a half-block grid, with a vertical offset in pixels and its dimension.
package com.simibubi.create.content.trains.graph;

import java.util.Objects;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrackNodeLocation extends Vec3i {
    public ResourceKey<Level> dimension;
    public int yOffsetPixels;

    public TrackNodeLocation(Vec3 vec) {
        this(vec.x, vec.y, vec.z);
    }

    public TrackNodeLocation(double x, double y, double z) {
        super((int) Math.round(x * 2), (int) Math.floor(y) * 2, (int) Math.round(z * 2));
        yOffsetPixels = (int) Math.round((y - Math.floor(y)) * 16);
    }

    public TrackNodeLocation in(Level level) {
        dimension = level.dimension();
        return this;
    }

    public Vec3 getLocation() {
        return new Vec3(getX() / 2.0, getY() / 2.0 + yOffsetPixels / 16.0, getZ() / 2.0);
    }

    public CompoundTag write(DimensionPalette dimensions) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("X", getX());
        tag.putInt("Y", getY());
        tag.putInt("Z", getZ());
        tag.putInt("YO", yOffsetPixels);
        if (dimensions != null) {
            tag.putInt("D", dimensions.encode(dimension));
        }
        return tag;
    }

    public static TrackNodeLocation read(CompoundTag tag, DimensionPalette dimensions) {
        TrackNodeLocation location = new TrackNodeLocation(tag.getInt("X") / 2.0, tag.getInt("Y") / 2.0, tag.getInt("Z") / 2.0);
        location.yOffsetPixels = tag.getInt("YO");
        if (dimensions != null) {
            location.dimension = dimensions.decode(tag.getInt("D"));
        }
        return location;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackNodeLocation other && super.equals(o) && yOffsetPixels == other.yOffsetPixels
            && Objects.equals(dimension, other.dimension);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), yOffsetPixels, dimension);
    }

    /** A location met while walking the track graph. */
    public static class DiscoveredLocation extends TrackNodeLocation {
        private boolean forceNode;

        public DiscoveredLocation(Level level, Vec3 vec) {
            super(vec);
            if (level != null) {
                in(level);
            }
        }

        /** Makes the graph keep a node here rather than merge the edges on both sides. */
        public DiscoveredLocation forceNode() {
            forceNode = true;
            return this;
        }

        public boolean shouldForceNode() {
            return forceNode;
        }
    }
}
