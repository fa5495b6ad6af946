package velretix.imm_ptl.core.compat;

import com.mojang.logging.LogUtils;

import de.dravetra.imm_ptl.events.ServerPortalTickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import velretix.imm_ptl.core.portal.shape.RectangularPortalShape;

/**
 * Puts {@link PortalPlaceholderBlock}s into the air of a framed, block-aligned portal opening, and takes them out
 * again when the portal is removed. {@link BreakablePortalEntity} portals are left alone.
 * <p>
 * An opening whose portal is removed right after being filled, several times in a row, is given up until the server
 * stops.
 */
public final class IPFramedPortalBlocks {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG = "[IPPortalBlocks] ";
    
    /** Once a second. */
    private static final int CHECK_TICKS = 20;
    /**
     * Largest opening, in cells, that is filled. Keeps an oversized portal from running a huge fill on the
     * server thread.
     */
    private static final int MAX_CELLS = 1024;
    /** Tolerance for the portal being on the block grid. */
    private static final double EPSILON = 1e-4;
    
    /** A removal within this many ticks of a fill counts as quick. */
    private static final int QUICK_REMOVAL_TICKS = 40;
    /** Quick removals in a row after which the opening is given up. */
    private static final int MAX_QUICK_REMOVALS = 3;
    
    /** Last fill tick and quick-removal count per opening. */
    private static final Map<Key, Filled> FILLED = new HashMap<>();
    /** Openings left without portal blocks until the server stops. */
    private static final Set<Key> GIVEN_UP = new HashSet<>();
    
    private IPFramedPortalBlocks() {}
    
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ServerPortalTickEvent.class, event -> {
            Portal portal = event.portal;
            // Each portal is checked only on ticks divisible by 20; with tickCount 45, the next
            // check is at 60.
            if (portal.tickCount % CHECK_TICKS != 0) {
                return;
            }
            if (portal.level() instanceof ServerLevel level) {
                fill(level, portal);
            }
        });
        NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, event -> {
            Entity entity = event.getEntity();
            if (!(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            if (!(entity instanceof Portal portal)) {
                return;
            }
            // Only removals that destroy the portal clear its blocks; unloading or a dimension
            // change keeps them.
            if (entity.getRemovalReason() == null || !entity.getRemovalReason().shouldDestroy()) {
                return;
            }
            clear(level, portal);
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> {
            // Both maps are keyed by dimension and opening, so without this they would be carried
            // into the next server run in the same JVM.
            FILLED.clear();
            GIVEN_UP.clear();
        });
    }
    
    private static void fill(ServerLevel level, Portal portal) {
        Opening opening = Opening.of(portal);
        if (opening == null) {
            return;
        }
        Key key = new Key(level.dimension(), opening);
        if (GIVEN_UP.contains(key)) {
            return;
        }
        // Only air and placeholders may be in the opening, checked before anything is touched so an
        // opening is filled as a whole or not at all.
        List<BlockPos> air = new ArrayList<>();
        for (BlockPos cell : opening.cells()) {
            // An unloaded cell stops the whole fill, so an opening that is only partly loaded is
            // never partly filled.
            if (!level.isLoaded(cell)) {
                return;
            }
            BlockState state = level.getBlockState(cell);
            if (state.isAir()) {
                air.add(cell);
            }
            else if (state.getBlock() != PortalPlaceholderBlock.instance) {
                return;
            }
        }
        // An opening that already holds only placeholders is not written again and keeps its
        // recorded fill tick.
        if (air.isEmpty()) {
            return;
        }
        // Every frame block must be solid; an unframed opening is left alone.
        for (BlockPos around : opening.frame()) {
            if (!level.isLoaded(around)) {
                return;
            }
            BlockState state = level.getBlockState(around);
            // A frame block counts as solid only when it is not air, not replaceable and not a
            // placeholder; any other frame block ends the fill.
            if (!state.isAir() && !state.canBeReplaced() && state.getBlock() != PortalPlaceholderBlock.instance) {
                continue;
            }
            return;
        }
        BlockState placeholder = PortalPlaceholderBlock.instance.defaultBlockState()
            .setValue(PortalPlaceholderBlock.AXIS, opening.normal().getAxis());
        for (BlockPos cell : air) {
            level.setBlock(cell, placeholder, Block.UPDATE_ALL);
        }
        Filled previous = FILLED.get(key);
        // The quick-removal count carries over a refill, so the removals in a row can add up.
        FILLED.put(key, new Filled(level.getGameTime(), previous == null ? 0 : previous.quickRemovals()));
        LOGGER.info(TAG + "{} portal blocks put in the framed opening of {} at {} in {}",
            air.size(), portal.getUUID(), portal.getOriginPos(), level.dimension().location());
    }
    
    private static void clear(ServerLevel level, Portal portal) {
        Opening opening = Opening.of(portal);
        if (opening == null) {
            return;
        }
        int cleared = 0;
        // Only placeholders that no other live portal still covers.
        for (BlockPos cell : opening.cells()) {
            if (level.isLoaded(cell)
                && level.getBlockState(cell).getBlock() == PortalPlaceholderBlock.instance
                && !coveredByAnother(level, portal, cell)) {
                level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                cleared++;
            }
        }
        // Nothing taken out: the removal does not count towards giving up.
        if (cleared == 0) {
            return;
        }
        LOGGER.info(TAG + "{} portal blocks taken from the opening of removed portal {} at {} in {}",
            cleared, portal.getUUID(), portal.getOriginPos(), level.dimension().location());
        Key key = new Key(level.dimension(), opening);
        Filled filled = FILLED.remove(key);
        // FILLED.remove always drops the entry; a slow removal therefore resets the count to zero.
        if (filled == null || level.getGameTime() - filled.tick() > QUICK_REMOVAL_TICKS) {
            return;
        }
        int quickRemovals = filled.quickRemovals() + 1;
        if (quickRemovals < MAX_QUICK_REMOVALS) {
            // A tick far in the past keeps the count without making the next removal quick; halved so the
            // subtraction above cannot overflow.
            FILLED.put(key, new Filled(Long.MIN_VALUE / 2, quickRemovals));
            return;
        }
        // After three quick removals, e.g. counts 0, then 1, then 2, giving up takes over and the
        // entry stays out of FILLED.
        GIVEN_UP.add(key);
        LOGGER.warn(TAG + "the portal at {} in {} was removed right after its opening got portal blocks, {} times in a row"
            + " (another mod's frame check?): leaving that opening without portal blocks until the server stops",
            portal.getOriginPos(), level.dimension().location(), quickRemovals);
    }
    
    /**
     * Whether another live portal's rectangle covers the centre of the cell.
     */
    private static boolean coveredByAnother(ServerLevel level, Portal removed, BlockPos cell) {
        Vec3 centre = Vec3.atCenterOf(cell);
        // The box is the cell itself, so only portals whose bounds touch the cell are tested.
        return !IPPortalLookup.touching(level, new AABB(cell), p -> {
            if (p == removed || p.isRemoved()) {
                return false;
            }
            // Within half a block of the plane, so a portal is counted only in the same layer of
            // cells.
            if (Math.abs(p.getDistanceToPlane(centre)) >= 0.5) {
                return false;
            }
            Vec3 offset = centre.subtract(p.getOriginPos());
            // The strict comparisons leave a cell whose centre lies exactly on a portal edge
            // uncovered.
            return Math.abs(offset.dot(p.getAxisW())) < p.getWidth() / 2
                && Math.abs(offset.dot(p.getAxisH())) < p.getHeight() / 2;
        }).isEmpty();
    }
    
    /**
     * The block cells of a portal's opening: one layer along the normal and a range on each of the two other axes.
     */
    private record Opening(
        Direction normal, int layer,
        Direction.Axis u, int u0, int u1,
        Direction.Axis v, int v0, int v1
    ) {
        @Nullable
        static Opening of(Portal portal) {
            if (portal instanceof BreakablePortalEntity) {
                return null;
            }
            // Global portals, portals that do not teleport and portals without a destination
            // dimension get no placeholders.
            if (portal.getIsGlobal() || !portal.isTeleportable() || portal.getDestDim() == null) {
                return null;
            }
            if (Math.abs(portal.getScale() - 1) > EPSILON) {
                return null;
            }
            if (!(portal.getPortalShape() instanceof RectangularPortalShape)) {
                return null;
            }
            Vec3 origin = portal.getOriginPos();
            // Portals in the plot-space area are skipped.
            if (IPSableCompatHelper.isPlotSpacePosition(origin.x, origin.z)) {
                return null;
            }
            Direction normal = aligned(portal.getNormal());
            Direction w = aligned(portal.getAxisW());
            Direction h = aligned(portal.getAxisH());
            if (normal == null || w == null || h == null) {
                return null;
            }
            double plane = normal.getAxis().choose(origin.x, origin.y, origin.z);
            // The plane must pass through block centres; for example, x = 10.5 gives layer 10,
            // while x = 10.0 is rejected.
            if (Math.abs(plane - Math.floor(plane) - 0.5) > EPSILON) {
                return null;
            }
            int[] uRange = range(w.getAxis().choose(origin.x, origin.y, origin.z), portal.getWidth());
            int[] vRange = range(h.getAxis().choose(origin.x, origin.y, origin.z), portal.getHeight());
            if (uRange == null || vRange == null) {
                return null;
            }
            // The product is taken in long so that huge ranges cannot overflow past the limit; an
            // 8 by 128 opening of 1024 cells is still filled.
            if ((long) (uRange[1] - uRange[0]) * (vRange[1] - vRange[0]) > MAX_CELLS) {
                return null;
            }
            // The record's fields are all values, so equal portal geometry gives an equal Key;
            // that is how FILLED and GIVEN_UP match openings across removals.
            return new Opening(normal, (int) Math.floor(plane), w.getAxis(), uRange[0], uRange[1], h.getAxis(), vRange[0], vRange[1]);
        }
        
        @Nullable
        private static Direction aligned(Vec3 vector) {
            Direction nearest = Direction.getNearest(vector.x, vector.y, vector.z);
            // Accepts only directions within about 0.8 degrees of an axis, since cos 0.8° is about
            // 0.9999.
            return Vec3.atLowerCornerOf(nearest.getNormal()).dot(vector.normalize()) > 0.9999 ? nearest : null;
        }
        
        // Block range spanned by the length around the centre, or null when its ends are not on the grid.
        private static int @Nullable [] range(double centre, double length) {
            // Centre 5.0 and length 3 give 3.5 to 6.5, which are not on the grid, so the result is
            // null; centre 5.5 and length 3 give blocks 4 to 7.
            double lo = centre - length / 2;
            double hi = centre + length / 2;
            long loBlock = Math.round(lo);
            long hiBlock = Math.round(hi);
            if (Math.abs(lo - loBlock) > EPSILON
                || Math.abs(hi - hiBlock) > EPSILON
                || hiBlock <= loBlock) {
                return null;
            }
            return new int[]{(int) loBlock, (int) hiBlock};
        }
        
        List<BlockPos> cells() {
            List<BlockPos> cells = new ArrayList<>();
            // Upper bounds are exclusive: u0 = 4 and u1 = 7 give cells 4, 5 and 6.
            for (int a = u0; a < u1; a++) {
                for (int b = v0; b < v1; b++) {
                    cells.add(at(a, b));
                }
            }
            return cells;
        }
        
        /** The ring of blocks around the opening, one block thick, without the corners. */
        List<BlockPos> frame() {
            List<BlockPos> frame = new ArrayList<>();
            for (int a = u0; a < u1; a++) {
                frame.add(at(a, v0 - 1));
                frame.add(at(a, v1));
            }
            for (int b = v0; b < v1; b++) {
                frame.add(at(u0 - 1, b));
                frame.add(at(u1, b));
            }
            return frame;
        }
        
        private BlockPos at(int a, int b) {
            int[] xyz = new int[3];
            // Axis ordinals are X=0, Y=1, Z=2, and they index into the coordinate array.
            xyz[normal.getAxis().ordinal()] = layer;
            xyz[u.ordinal()] = a;
            xyz[v.ordinal()] = b;
            return new BlockPos(xyz[0], xyz[1], xyz[2]);
        }
    }
    
    private record Key(ResourceKey<Level> dimension, Opening opening) {}
    private record Filled(long tick, int quickRemovals) {}
}
