package velretix.imm_ptl.core.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.McHelper;

/**
 * The other portals of a portal's cluster: the flipped one (same place, facing the other way, same destination), the
 * reverse one (at the destination, leading back) and the parallel one (the reverse one's flipped). They are found by
 * their geometry and then kept while they are alive.
 */
public class PortalExtension {
    /**
     * Tolerance in blocks for matching positions; for normals, two count as opposite when their
     * dot product is below -0.999 and as the same when it is above 0.999.
     */
    private static final double EPSILON = 1e-3;
    
    private final Portal portal;
    
    public @Nullable Portal flippedPortal;
    public @Nullable Portal reversePortal;
    public @Nullable Portal parallelPortal;
    /**
     * Kept so that on the server the flipped portal is looked up by id first, before the search by
     * geometry.
     */
    public @Nullable UUID flippedPortalId;
    
    PortalExtension(Portal portal) {
        this.portal = portal;
    }
    
    /** The portal's extension, with the cluster looked up again where a member is missing or gone. */
    public static PortalExtension get(Portal portal) {
        PortalExtension extension = portal.extension;
        // Members that are still alive are kept as found; only null or removed ones are searched
        // for again.
        extension.refresh();
        return extension;
    }
    
    /** The portal and each other portal of its cluster, once each. */
    public static void forClusterPortals(Portal portal, Consumer<Portal> func) {
        PortalExtension extension = get(portal);
        List<Portal> members = new ArrayList<>(4);
        // Order is portal, flipped, reverse, parallel; nulls and repeats are skipped, so func
        // never sees a portal twice.
        for (Portal p : new Portal[]{portal, extension.flippedPortal, extension.reversePortal, extension.parallelPortal}) {
            if (p != null && !members.contains(p)) {
                members.add(p);
            }
        }
        members.forEach(func);
    }
    
    private void refresh() {
        if (isGone(flippedPortal)) {
            flippedPortal = findFlipped();
            if (flippedPortal != null) {
                // The id is only overwritten on success, so a failed search keeps the old id for
                // the next try.
                flippedPortalId = flippedPortal.getUUID();
            }
        }
        if (isGone(reversePortal)) {
            reversePortal = findReverse(portal);
        }
        if (isGone(parallelPortal)) {
            // Runs after the reverse refresh because the parallel portal is the reverse portal's
            // flipped one; without a reverse portal there is none.
            parallelPortal = reversePortal == null ? null : findFlippedOf(reversePortal);
        }
    }
    
    private boolean isGone(@Nullable Portal p) {
        return p == null || p.isRemoved();
    }
    
    private @Nullable Portal findFlipped() {
        if (flippedPortalId != null && portal.level() instanceof ServerLevel level
            && level.getEntity(flippedPortalId) instanceof Portal byId && !byId.isRemoved()) {
            return byId;
        }
        return findFlippedOf(portal);
    }
    
    private static @Nullable Portal findFlippedOf(Portal of) {
        return findAt(of.level(), of.getOriginPos(), p -> p != of
            && p.getNormal().dot(of.getNormal()) < -1 + EPSILON
            && p.getDestDim() == of.getDestDim()
            && p.getDestPos().distanceTo(of.getDestPos()) < EPSILON);
    }
    
    private static @Nullable Portal findReverse(Portal of) {
        Level destWorld = of.getDestWorld();
        if (destWorld == null) {
            return null;
        }
        // This portal's normal carried through its rotation, then reversed: the portal leading
        // back must face that way.
        Vec3 reverseNormal = of.transformLocalVecNonScale(of.getNormal()).scale(-1);
        return findAt(destWorld, of.getDestPos(), p -> p != of
            && p.getDestDim() == of.level().dimension()
            && p.getDestPos().distanceTo(of.getOriginPos()) < EPSILON
            && p.getNormal().dot(reverseNormal) > 1 - EPSILON);
    }
    
    private static @Nullable Portal findAt(Level level, Vec3 origin, java.util.function.Predicate<Portal> predicate) {
        // A cube of side 2 × EPSILON around the origin; the filter then checks the exact distance.
        // When several portals match, the first one returned is used.
        List<Portal> found = McHelper.findEntitiesByBox(
            Portal.class, level, AABB.ofSize(origin, EPSILON * 2, EPSILON * 2, EPSILON * 2), 0,
            p -> !p.isRemoved() && p.getOriginPos().distanceTo(origin) < EPSILON && predicate.test(p)
        );
        return found.isEmpty() ? null : found.get(0);
    }
}
