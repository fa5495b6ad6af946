/*
 * Extends Sable's entity-versus-sub-level collision so that entities also collide with ships from
 * other levels that are projected into the entity's level through a straddle cut, and so that
 * blocks beyond cut planes or colliding portals are cut away. At the start of collide,
 * thread-local state is reset and the entity's colliding portals are snapshotted. The broad-phase
 * query is widened with projected ships. Pose reads map a far ship's pose into the entity's level
 * and record it in ip_current, which later block-state, shape-level and last-pose hooks read. Each
 * block read can flag a crossing cell, and the next box iteration trims that cell's boxes.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.mixinterface.voxel_shape_iteration.FastVoxelShapeIterable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.util.LevelAccelerator;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.collision.PortalCollisionHandler;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.imm_ptl.core.ducks.IEEntity;
import velretix.imm_ptl.core.portal.Portal;

@Mixin(value = SubLevelEntityCollision.class, remap = false)
public class MixinSableEntityCollision_StraddleCut {
    
    /**
     * State for a ship that lives in another level: its projection, its pose mapped into the
     * entity's level, an accelerator over the ship's own level for block reads, and that ship's
     * single local cut plane.
     */
    @Unique
    private record FarHalf(
        IPStraddleCut.Projection projection,
        Pose3d mappedPose,
        LevelAccelerator accelerator,
        List<double[]> localPlanes
    ) {
    }
    
    /**
     * Set by ip_mapLogicalPose when the ship being processed comes from another level and removed
     * when it doesn't. The block, last-pose and shape hooks read it afterwards on the same thread,
     * because the hooks are static and share no instance.
     */
    @Unique
    private static final ThreadLocal<FarHalf> ip_current = new ThreadLocal<>();
    
    /**
     * A block cell that crosses at least one plane, together with just the planes it crosses.
     */
    @Unique
    private record Crossing(BlockPos pos, List<double[]> planes) {
    }
    
    /**
     * Written by a block read for a crossing cell and consumed by the next box iteration. Every
     * block read clears it first, so a stale cell never trims another cell's boxes.
     */
    @Unique
    private static final ThreadLocal<Crossing> ip_crossing = new ThreadLocal<>();
    
    /**
     * Portals the entity is colliding with, snapshotted for one collide call; an empty list when
     * unset.
     */
    @Unique
    private static final ThreadLocal<List<Portal>> ip_portals = ThreadLocal.withInitial(List::of);
    
    /**
     * Keyed by identity, so each source ship's planes are computed at most once per collide call.
     */
    @Unique
    private static final ThreadLocal<IdentityHashMap<SubLevel, List<double[]>>> ip_sourcePlanes =
        ThreadLocal.withInitial(IdentityHashMap::new);
    
    @Inject(method = "collide", at = @At("HEAD"), require = 0)
    private static void ip_dropForeignTracking(
        Entity entity, Vec3 collisionMotion, Vec3 velocityMotion, LevelReusedVectors sink,
        CallbackInfoReturnable<SubLevelEntityCollision.CollisionInfo> cir
    ) {
        // Clearing at the head drops anything left by an earlier call that ended without reaching
        // its RETURN hook, for example by throwing.
        ip_current.remove();
        ip_crossing.remove();
        ip_sourcePlanes.get().clear();
        PortalCollisionHandler portalCollision = ((IEEntity) entity).ip_getPortalCollisionHandler();
        // List.copyOf takes a snapshot, so later changes to the handler's portal list don't affect
        // this call.
        ip_portals.set(
            portalCollision != null && portalCollision.hasCollisionEntry()
                ? List.copyOf(portalCollision.getCollidingPortals())
                : List.of()
        );
        // an entity must not track a sublevel that lives in another level
        SubLevel tracking = Sable.HELPER.getTrackingSubLevel(entity);
        if (tracking != null && tracking.getLevel() != entity.level()) {
            ((EntityMovementExtension) entity).sable$setTrackingSubLevel(null);
        }
    }
    
    @Inject(method = "collide", at = @At("RETURN"), require = 0)
    private static void ip_noForeignTracking(
        Entity entity, Vec3 collisionMotion, Vec3 velocityMotion, LevelReusedVectors sink,
        CallbackInfoReturnable<SubLevelEntityCollision.CollisionInfo> cir
    ) {
        // All per-call state is discarded. ip_portals is removed rather than emptied, and its
        // initial value gives an empty list on the next read.
        ip_current.remove();
        ip_crossing.remove();
        ip_sourcePlanes.get().clear();
        ip_portals.remove();
        // the collision result must not report a tracking sublevel from another level either
        SubLevelEntityCollision.CollisionInfo info = cir.getReturnValue();
        if (info != null && info.trackingSubLevel != null && info.trackingSubLevel.getLevel() != entity.level()) {
            info.trackingSubLevel = null;
        }
    }
    
    @WrapOperation(
        method = "collide",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getAllIntersecting(" +
                "Lnet/minecraft/world/level/Level;" +
                "Ldev/ryanhcode/sable/companion/math/BoundingBox3dc;)" +
                "Ljava/lang/Iterable;"
        ),
        require = 0
    )
    private static Iterable<SubLevel> ip_addFarHalves(
        ActiveSableCompanion helper, Level level, BoundingBox3dc bounds,
        Operation<Iterable<SubLevel>> original
    ) {
        // Ships of the queried level come first; projected ships from other levels are appended
        // after them.
        Iterable<SubLevel> own = original.call(helper, level, bounds);
        List<IPStraddleCut.Projection> projections = IPStraddleCut.projectionsInto(level);
        if (projections.isEmpty()) {
            return own;
        }
        // The bounds are converted to an AABB so they can be tested against each projection's
        // mapped bounds.
        AABB box = new AABB(
            bounds.minX(), bounds.minY(), bounds.minZ(),
            bounds.maxX(), bounds.maxY(), bounds.maxZ()
        );
        List<SubLevel> all = new ArrayList<>();
        own.forEach(all::add);
        for (IPStraddleCut.Projection projection : projections) {
            // The contains check keeps a ship from being listed twice when the original query
            // already returned it.
            if (!all.contains(projection.ship()) && projection.mappedBounds().intersects(box)) {
                all.add(projection.ship());
            }
        }
        return all;
    }
    
    @WrapOperation(
        method = "collide",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/sublevel/SubLevel;logicalPose()" +
                "Ldev/ryanhcode/sable/companion/math/Pose3d;"
        ),
        require = 0
    )
    private static Pose3d ip_mapLogicalPose(
        SubLevel ship, Operation<Pose3d> original,
        @Local(argsOnly = true) Entity entity
    ) {
        Pose3d pose = original.call(ship);
        // A ship in the entity's own level is never mapped. Only a ship of another level that has
        // a projection into the entity's level is.
        IPStraddleCut.Projection projection = ship.getLevel() == entity.level()
            ? null
            : IPStraddleCut.projectionOf(entity.level(), ship);
        if (projection == null) {
            // Removing the state here keeps a previous far ship's state from being applied to this
            // ship's blocks and shapes.
            ip_current.remove();
            return pose;
        }
        // The pose is mapped through the projection's isometry, and the cut plane is then
        // expressed in ship-local coordinates from this mapped pose.
        Pose3d mapped = projection.isometry().mapPose(pose);
        ip_current.set(new FarHalf(
            projection,
            mapped,
            new LevelAccelerator(ship.getLevel()),
            List.of(projection.localPlane(mapped))
        ));
        return mapped;
    }
    
    @WrapOperation(
        method = "collide",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/sublevel/SubLevel;lastPose()" +
                "Ldev/ryanhcode/sable/companion/math/Pose3dc;"
        ),
        require = 0
    )
    private static Pose3dc ip_mapLastPose(SubLevel ship, Operation<Pose3dc> original) {
        Pose3dc pose = original.call(ship);
        FarHalf far = ip_current.get();
        // The last pose is mapped only when ip_current was recorded for this same ship, which
        // needs logicalPose to have been read first. In that case both poses are in the entity's
        // level; otherwise the raw pose is returned.
        return far != null && far.projection().ship() == ship
            ? far.projection().isometry().mapPose(pose)
            : pose;
    }
    
    //far-half blocks are read from the ship's own level. Cells entirely behind a cut plane
    //read as AIR; cells crossing a plane are remembered so their boxes get trimmed.
    @WrapOperation(
        method = "*",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/util/LevelAccelerator;getBlockState(" +
                "Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"
        ),
        require = 0
    )
    private static BlockState ip_straddleBlocks(
        LevelAccelerator accelerator, BlockPos pos, Operation<BlockState> original
    ) {
        // Cleared on every read, so a crossing is only ever paired with the block read just before
        // a box iteration.
        ip_crossing.remove();
        FarHalf far = ip_current.get();
        BlockState state;
        List<double[]> planes;
        if (far != null) {
            // A far half reads from the ship's own level, not from the accelerator Sable passed
            // in, which belongs to the entity's level.
            state = far.accelerator().getBlockState(pos);
            planes = far.localPlanes();
        }
        else {
            state = original.call(accelerator, pos);
            // For a ship in this level, the cut planes are those of the ship that owns the plot
            // containing pos, if any.
            planes = ip_sourcePlanes(((IPLevelAcceleratorAccessor) accelerator).ip_getLevel(), pos);
        }
        // Air needs no cutting, so it skips the portal and plane work.
        if (state.isAir()) {
            return state;
        }
        //add the planes of portals the entity is colliding with that lie near this cell
        List<Portal> portals = ip_portals.get();
        if (!portals.isEmpty()) {
            // The pose places the cell in the world for the portal proximity test. When pos lies
            // in no ship's plot it is null, and no portal planes are added.
            Pose3dc pose = far != null
                ? far.mappedPose()
                : ip_shipPose(((IPLevelAcceleratorAccessor) accelerator).ip_getLevel(), pos);
            if (pose != null) {
                planes = ip_withPortalPlanes(planes, portals, pose, pos);
            }
        }
        if (planes.isEmpty()) {
            return state;
        }
        // The result is compared by identity. The CUT sentinel turns the block into air, a list
        // records the planes the cell crosses for trimming, and null leaves the block unchanged.
        List<double[]> crossing = IPStraddleCut.classify(planes, pos);
        if (crossing == IPStraddleCut.CUT) {
            return Blocks.AIR.defaultBlockState();
        }
        else if (crossing != null) {
            // An immutable copy is stored, because the caller may pass a mutable position that
            // changes on the next read.
            ip_crossing.set(new Crossing(pos.immutable(), crossing));
        }
        return state;
    }
    
    //cut planes of the ship owning this plot position, cached per ship during one collide call
    @Unique
    private static List<double[]> ip_sourcePlanes(Level level, BlockPos pos) {
        // Skips the plot lookup entirely when no straddle cut originates from this level.
        if (!IPStraddleCut.anyFrom(level)) {
            return List.of();
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(new ChunkPos(pos));
        SubLevel ship = plot == null ? null : plot.getSubLevel();
        if (ship == null) {
            return List.of();
        }
        // The planes are computed from the ship's logical pose on the first request for a ship and
        // reused for the rest of the collide call.
        return ip_sourcePlanes.get().computeIfAbsent(
            ship, s -> IPStraddleCut.sourceLocalPlanes(level, s, s.logicalPose())
        );
    }
    
    @Nullable
    @Unique
    private static Pose3dc ip_shipPose(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(new ChunkPos(pos));
        SubLevel ship = plot == null ? null : plot.getSubLevel();
        return ship == null ? null : ship.logicalPose();
    }
    
    @Unique
    private static List<double[]> ip_withPortalPlanes(
        List<double[]> planes, List<Portal> portals, Pose3dc pose, BlockPos pos
    ) {
        List<double[]> result = planes;
        // The cell centre is converted to world coordinates, so it can be compared with the
        // portal's origin and axes.
        Vec3 center = pose.transformPosition(Vec3.atCenterOf(pos));
        for (Portal portal : portals) {
            //only portals close to this cell:
            Vec3 rel = center.subtract(portal.getOriginPos());
            // The cell is kept from 1 block in front of the portal plane to 10 blocks behind it. A
            // centre 3 blocks behind has depth -3 and is kept; one 2 blocks in front has depth 2
            // and is skipped. Across the portal, a 4-wide portal accepts offsets of up to 2.5
            // along its width axis.
            double depth = rel.dot(portal.getNormal());
            if (depth > 1.0 || depth < -10 ||
                Math.abs(rel.dot(portal.getAxisW())) > portal.getWidth() * 0.5 + 0.5 ||
                Math.abs(rel.dot(portal.getAxisH())) > portal.getHeight() * 0.5 + 0.5
            ) {
                continue;
            }
            // The input is copied on the first addition, because it may be List.of() or the
            // per-ship list cached in ip_sourcePlanes, and neither may be changed.
            if (result == planes) {
                result = new ArrayList<>(planes);
            }
            // A plane through the portal origin with the portal normal, converted to ship-local
            // coordinates.
            result.add(IPStraddleCut.toLocal(pose, portal.getOriginPos(), portal.getNormal()));
        }
        return result;
    }
    
    @WrapOperation(
        method = "*",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/mixinterface/voxel_shape_iteration/" +
                "FastVoxelShapeIterable;sable$allBoxes()Ljava/util/Iterator;"
        ),
        require = 0
    )
    private static Iterator<BoundingBox3dc> ip_trimAtPlane(
        FastVoxelShapeIterable shape, Operation<Iterator<BoundingBox3dc>> original
    ) {
        Iterator<BoundingBox3dc> boxes = original.call(shape);
        Crossing crossing = ip_crossing.get();
        if (crossing == null) {
            return boxes;
        }
        // Consumed here, so the trim applies to exactly one shape.
        ip_crossing.remove();
        //trimmed copies of the boxes of the crossing cell; fully cut boxes are dropped
        List<BoundingBox3dc> trimmed = new ArrayList<>();
        while (boxes.hasNext()) {
            BoundingBox3dc box = boxes.next();
            BoundingBox3d kept = ip_trim(box, crossing);
            if (kept != null) {
                trimmed.add(kept);
            }
        }
        return trimmed.iterator();
    }
    
    @Nullable
    @Unique
    private static BoundingBox3d ip_trim(BoundingBox3dc box, Crossing crossing) {
        double[] min = {box.minX(), box.minY(), box.minZ()};
        double[] max = {box.maxX(), box.maxY(), box.maxZ()};
        // trimBox clips min and max in place and returns false when nothing of the box remains, in
        // which case the box is dropped.
        if (!IPStraddleCut.trimBox(min, max, crossing.pos(), crossing.planes())) {
            return null;
        }
        return new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]);
    }
    
    //collision shapes of far-half blocks are looked up in the ship's own level
    @ModifyArg(
        method = "*",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/sublevel/entity_collision/SubLevelEntityCollision;" +
                "getSubLevelEntityCollisionShape(" +
                "Lnet/minecraft/world/entity/Entity;" +
                "Lorg/joml/Vector3dc;" +
                "Ldev/ryanhcode/sable/companion/math/Pose3dc;" +
                "Lnet/minecraft/world/level/block/state/BlockState;" +
                "Ldev/ryanhcode/sable/util/LevelAccelerator;" +
                "Lnet/minecraft/core/BlockPos;" +
                "Ldev/ryanhcode/sable/api/math/LevelReusedVectors;)" +
                "Lnet/minecraft/world/phys/shapes/VoxelShape;"
        ),
        index = 4,
        require = 0
    )
    private static LevelAccelerator ip_shapeLevel(LevelAccelerator accelerator) {
        // Index 4 is the LevelAccelerator argument. For a far half it is replaced, so collision
        // shapes come from the ship's own level.
        FarHalf far = ip_current.get();
        return far != null ? far.accelerator() : accelerator;
    }
}
