package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.datafixers.util.Pair;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalUtils;
import velretix.q_misc_util.my_util.RayTraceResult;

/**
 * Lasers and physics-staff rays crossing an {@code imm_ptl} portal continue
 * into the portal's destination dimension.
 *
 * <p>Only portals of scale 1 are followed.
 *
 * <p>Common-side: the legs are held and computed here. Client-only classes are
 * reached only through {@link IPLaserPortalsClient}.
 */
public final class IPLaserPortals {
	
	/** How many portals a single beam may pass through. */
	public static final int MAX_PORTALS = 4;
	
	/**
	 * The exit point is moved off the portal plane by this much before the
	 * far-side raycast, so it does not begin inside the portal it exited.
	 */
	private static final double NUDGE = 1.0E-3;
	
	private IPLaserPortals() {
	}
	
	/**
	 * Gives access to the portal trace of a laser. Null means the laser did
	 * not cross a portal.
	 */
	public interface Holder {
		@Nullable
		Trace ip$portalTrace();
	}
	
	/**
	 * One segment of the beam. {@code from} and {@code to} are projected out
	 * of any sub-level. {@code level} is the dimension the segment is cast in.
	 * {@code exit} is the portal this segment hit, or null for the final leg.
	 * {@code fromSource} is the transform from the throw dimension to this leg.
	 */
	public record Leg(Level level, Vec3 from, Vec3 to, @Nullable Portal exit, IPPortalIsometry fromSource) {
	}
	
	/**
	 * The chain of legs, and the final hit of the beam, reported along the
	 * original ray direction.
	 */
	public record Trace(
		List<Leg> legs,
		Level level,
		BlockHitResult block,
		@Nullable EntityHitResult entity,
		HitResult closest
	) {
	}
	
	/**
	 * The continuation of a ray through portals. Null means the ray does not
	 * cross a portal before its closest hit.
	 */
	@Nullable
	public static Trace continueThrough(
		Level level,
		Vec3 from,
		Vec3 miss,
		@Nullable HitResult closest,
		ClipContext.Block blockCollider,
		ClipContext.Fluid fluidCollider,
		Predicate<Entity> canHitEntity) {
		// Both ends are measured outside any sub-level, so lengths and portal hits share one world
		// frame.
		Vec3 origin = Sable.HELPER.projectOutOfSubLevel(level, from);
		Vec3 target = Sable.HELPER.projectOutOfSubLevel(level, miss);
		double maxLength = origin.distanceTo(target);
		// A zero-length ray has no direction to normalise, so it is treated as crossing no portal.
		if (maxLength < 1.0E-6) {
			return null;
		}
		// A hit closer than the ray end limits how far a portal is searched for.
		Vec3 dir = target.subtract(origin).scale(1.0 / maxLength);
		// Without a hit this is the full ray length; with one, portals past the hit are never
		// followed.
		double wallAt = maxLength;
		if (closest != null && closest.getType() != HitResult.Type.MISS) {
			double d = origin.distanceTo(Sable.HELPER.projectOutOfSubLevel(level, closest.getLocation()));
			wallAt = Math.min(wallAt, d);
		}
		
		List<Leg> legs = new ArrayList<>();
		Level cur = level;
		Vec3 curA = origin;
		Vec3 curDir = dir;
		// Accumulated transform from the throw dimension to the current leg.
		IPPortalIsometry fromSource = IPPortalIsometry.IDENTITY;
		// Distance used so far along the unfolded ray; each leg's length adds to it, and the
		// remaining budget is maxLength minus this.
		double walked = 0;
		Optional<Pair<Portal, RayTraceResult>> portal = nearestPortal(cur, curA, curDir, wallAt);
		while (portal.isPresent()) {
			Portal exit = portal.get().getFirst();
			Vec3 exitA = portal.get().getSecond().hitPos();
			legs.add(new Leg(cur, curA, exitA, exit, fromSource));
			walked += curA.distanceTo(exitA);
			
			Level dest = destination(cur, exit);
			double left = maxLength - walked;
			// The loop stops when the destination dimension is not loaded, under NUDGE of length
			// is left, or more than MAX_PORTALS legs have been added.
			if (dest == null || left <= NUDGE || legs.size() > MAX_PORTALS) {
				// No further leg is cast: report a miss at the unfolded ray end.
				Vec3 endA = origin.add(dir.scale(maxLength));
				BlockHitResult endHit =
					BlockHitResult.miss(endA, Direction.getNearest(dir), BlockPos.containing(endA));
				return new Trace(legs, cur, endHit, null, endHit);
			}
			
			// Composed before the ray is moved, so the later leg records the transform that
			// includes this portal.
			fromSource = fromSource.then(IPPortalIsometry.of(exit));
			// Carry the ray through the portal, nudged off its plane.
			curDir = exit.transformLocalVecNonScale(curDir).normalize();
			curA = exit.transformPoint(exitA).add(curDir.scale(NUDGE));
			cur = dest;
			
			// The leg is given all remaining length, so the whole beam never exceeds maxLength.
			// For example, maxLength 20 with the portal reached at 7 leaves 13 for this leg.
			Vec3 legEnd = curA.add(curDir.scale(left));
			ClipContext ctx = new ClipContext(curA, legEnd, blockCollider, fluidCollider,
				CollisionContext.empty());
			BlockHitResult bh = cur.clip(ctx);
			// The block distance is capped at left so that a hit reported slightly past the leg
			// end cannot lengthen the beam.
			double blockLen = bh.getType() == HitResult.Type.MISS
				? left
				: Math.min(left, curA.distanceTo(Sable.HELPER.projectOutOfSubLevel(cur, bh.getLocation())));
			
			// Entities are only searched up to the block hit, so an entity behind a wall is not
			// struck.
			EntityHitResult eh = entityHit(cur, curA, curA.add(curDir.scale(blockLen)), canHitEntity);
			// With no entity, MAX_VALUE makes the block distance win the min below.
			double entityLen = eh == null ? Double.MAX_VALUE : curA.distanceTo(eh.getLocation());
			double shot = Math.min(blockLen, entityLen);
			
			// A portal struck short of the hit stops this leg; the next
			// iteration owns it.
			portal = nearestPortal(cur, curA, curDir, shot);
			if (portal.isPresent()) {
				continue;
			}
			
			// The chain ends in this dimension.
			legs.add(new Leg(cur, curA, curA.add(curDir.scale(shot)), null, fromSource));
			// Hits are reported unfolded, along the original ray direction.
			Vec3 blockHitPoint = origin.add(dir.scale(walked + blockLen));
			BlockHitResult blockHit = bh.getType() == HitResult.Type.MISS
				? BlockHitResult.miss(blockHitPoint, bh.getDirection(), bh.getBlockPos())
				: new BlockHitResult(blockHitPoint, bh.getDirection(), bh.getBlockPos(), bh.isInside());
			EntityHitResult entityHitResult = eh == null
				? null
				: new EntityHitResult(eh.getEntity(), origin.add(dir.scale(walked + entityLen)));
			// On an exact tie the block hit is reported.
			HitResult headline = entityHitResult != null && entityLen < blockLen
				? entityHitResult
				: blockHit;
			return new Trace(legs, cur, blockHit, entityHitResult, headline);
		}
		
		// No portal crossed.
		return null;
	}
	
	/**
	 * The nearest visible portal of scale 1 along {@code origin + dir * length},
	 * or empty.
	 */
	private static Optional<Pair<Portal, RayTraceResult>> nearestPortal(Level level, Vec3 origin, Vec3 dir, double length) {
		// The small extra length lets a portal lying exactly at the limit still be found.
		Vec3 end = origin.add(dir.scale(length + 1.0E-4));
		return PortalUtils.raytracePortals(
			level, origin, end, true,
			p -> p.isVisible() && Math.abs(p.getScale() - 1) < 1.0e-9
		);
	}
	
	@Nullable
	private static Level destination(Level cur, Portal through) {
		// The client can only continue into worlds it has loaded; the server looks the level up on
		// its own server instance, and other levels yield null.
		if (cur.isClientSide()) {
			return IPLaserPortalsClient.optionalWorld(through.getDestDim());
		} else {
			return cur instanceof ServerLevel server ? server.getServer().getLevel(through.getDestDim()) : null;
		}
	}
	
	/**
	 * The entity hit over the swept box of one segment, located at the
	 * centre of the entity's bounding box.
	 */
	@Nullable
	private static EntityHitResult entityHit(
		Level level, Vec3 from, Vec3 to, Predicate<Entity> canHitEntity) {
		// The box is widened by 0.5 on every side around the segment before the entity search.
		AABB box = new AABB(from, from).inflate(0.5).expandTowards(to.subtract(from));
		EntityHitResult raw = ProjectileUtil.getEntityHitResult(level, null, from, to, box, canHitEntity, 0.1f);
		return raw == null
			? null
			: new EntityHitResult(raw.getEntity(), raw.getEntity().getBoundingBox().getCenter());
	}
	
}
