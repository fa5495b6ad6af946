// Stand-in for Sable's ActiveSableCompanion (Sable.HELPER: which ship holds what): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public class ActiveSableCompanion {
    /** The ship whose plot holds this block. */
    public SubLevel getContaining(Level level, BlockPos pos) {
        return getContaining(level, pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The ship whose plot holds this point. */
    public SubLevel getContaining(Level level, Position pos) {
        return getContaining(level, (int) Math.floor(pos.x()) >> 4, (int) Math.floor(pos.z()) >> 4);
    }

    private SubLevel getContaining(Level level, int chunkX, int chunkZ) {
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(chunkX, chunkZ);
        return plot == null ? null : plot.getSubLevel();
    }

    public SubLevel getContaining(Entity entity) {
        return getContaining(entity.level(), entity.position());
    }

    public SubLevel getContaining(BlockEntity blockEntity) {
        return getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    public ClientSubLevel getContainingClient(Position pos) {
        return getContaining(Minecraft.getInstance().level, pos) instanceof ClientSubLevel ship ? ship : null;
    }

    public ClientSubLevel getContainingClient(Entity entity) {
        return getContaining(entity) instanceof ClientSubLevel ship ? ship : null;
    }

    /** The ship an entity in the world stands on or moves with: the one whose world bounds hold its feet. */
    public SubLevel getTrackingSubLevel(Entity entity) {
        Vec3 feet = entity.position();
        for (SubLevel ship : getAllIntersecting(entity.level(), new BoundingBox3d(feet.x, feet.y - 0.5, feet.z, feet.x, feet.y, feet.z))) {
            return ship;
        }
        return null;
    }

    /** A plot-space point in world space; other points stay where they are. */
    public Vec3 projectOutOfSubLevel(Level level, Position pos) {
        SubLevel ship = getContaining(level, pos);
        Vec3 point = new Vec3(pos.x(), pos.y(), pos.z());
        return ship == null ? point : ship.logicalPose().transformPosition(point);
    }

    /** The velocity of the ship holding a plot-space point, at that point. */
    public Vector3d getVelocity(Level level, Vector3d plotPos, Vector3d dest) {
        SubLevel ship = getContaining(level, new Vec3(plotPos.x, plotPos.y, plotPos.z));
        if (!(ship instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel server)) {
            return dest.zero();
        }
        return dest.set(server.latestLinearVelocity);
    }

    public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3dc bounds) {
        List<SubLevel> out = new ArrayList<>();
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        if (container != null) {
            BoundingBox3d box = new BoundingBox3d(bounds);
            for (SubLevel ship : container.getAllSubLevels()) {
                BoundingBox3dc b = ship.boundingBox();
                if (b.minX() <= box.maxX && b.maxX() >= box.minX && b.minY() <= box.maxY && b.maxY() >= box.minY
                    && b.minZ() <= box.maxZ && b.maxZ() >= box.minZ) {
                    out.add(ship);
                }
            }
        }
        return out;
    }
}
