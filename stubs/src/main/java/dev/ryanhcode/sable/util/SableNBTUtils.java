// Stand-in for Sable's SableNBTUtils: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.util;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import net.minecraft.nbt.CompoundTag;

public final class SableNBTUtils {
    private static final String[] BOX = {"min_x", "min_y", "min_z", "max_x", "max_y", "max_z"};

    private SableNBTUtils() {
    }

    public static CompoundTag writePose3d(Pose3dc pose) {
        CompoundTag tag = new CompoundTag();
        double[] v = {pose.position().x(), pose.position().y(), pose.position().z(),
            pose.orientation().x(), pose.orientation().y(), pose.orientation().z(), pose.orientation().w(),
            pose.rotationPoint().x(), pose.rotationPoint().y(), pose.rotationPoint().z(),
            pose.scale().x(), pose.scale().y(), pose.scale().z()};
        for (int i = 0; i < v.length; i++) {
            tag.putDouble("p" + i, v[i]);
        }
        return tag;
    }

    public static Pose3d readPose3d(CompoundTag tag) {
        double[] v = new double[13];
        for (int i = 0; i < v.length; i++) {
            v[i] = tag.getDouble("p" + i);
        }
        Pose3d pose = new Pose3d();
        pose.position().set(v[0], v[1], v[2]);
        pose.orientation().set(v[3], v[4], v[5], v[6]);
        pose.rotationPoint().set(v[7], v[8], v[9]);
        pose.scale().set(v[10], v[11], v[12]);
        return pose;
    }

    public static CompoundTag writeBoundingBox(BoundingBox3dc box) {
        CompoundTag tag = new CompoundTag();
        double[] v = {box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()};
        for (int i = 0; i < 6; i++) {
            tag.putDouble(BOX[i], v[i]);
        }
        return tag;
    }

    public static BoundingBox3d readBoundingBox(CompoundTag tag) {
        return new BoundingBox3d(tag.getDouble(BOX[0]), tag.getDouble(BOX[1]), tag.getDouble(BOX[2]),
            tag.getDouble(BOX[3]), tag.getDouble(BOX[4]), tag.getDouble(BOX[5]));
    }
}
