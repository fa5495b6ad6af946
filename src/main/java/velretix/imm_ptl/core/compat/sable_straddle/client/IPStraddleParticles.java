/*
 * Each client tick, walks every particle held by the particle engine and compares it against the
 * current render sessions, whose data comes from IPStraddleClientSessions. A session is considered
 * only if its ship dimension equals the particle's level. checkAndMigrate then requires the
 * particle to be in front of the session's aperture and within its extent. It also requires the
 * particle to be carried by that session's ship or near the ship's bounds. A qualifying particle
 * has its position, previous position and velocity mapped through the session's isometry, and it
 * is moved into the destination level.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.particle.ParticleExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.ducks.IEParticleManager;
import velretix.imm_ptl.core.mixin.client.particle.IEParticle;

/**
 * Moves particles that have passed through a straddling ship's portal aperture into the
 * destination level, mapping position, previous position and velocity through the portal.
 */
public final class IPStraddleParticles {

    /**
     * Extra room around the aperture's width and height.
     */
    private static final double APERTURE_MARGIN = 0.5;

    /**
     * How far around the ship's bounding box a particle not carried by it still counts.
     */
    private static final double SHIP_MARGIN = 2.0;

    private IPStraddleParticles() {
    }

    public static void tick() {
        // Early exit before building the render session list when no sessions exist at all.
        if (IPStraddleClientSessions.isEmpty()) {
            return;
        }
        List<IPStraddleClientSessions.Session> sessions = IPStraddleClientSessions.renderSessions();
        if (sessions.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        for (Queue<Particle> queue : ((IEParticleManager) mc.particleEngine).ip_getParticles().values()) {
            for (Particle particle : queue) {
                ClientLevel particleWorld = ((IEParticle) particle).portal_getWorld();
                // The loop breaks after the first successful migration, so a particle crosses at
                // most one aperture per tick, even when several sessions match its level.
                for (IPStraddleClientSessions.Session session : sessions) {
                    if (session.shipDim().equals(particleWorld.dimension())
                        && checkAndMigrate(particle, particleWorld, session)
                    ) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * @return true if the particle was migrated.
     */
    private static boolean checkAndMigrate(
        Particle particle, ClientLevel particleWorld, IPStraddleClientSessions.Session session
    ) {
        Vec3 pos = particle.getBoundingBox().getCenter();
        // The particle's center offset from the aperture origin is projected onto the normal,
        // width axis and height axis. For example, with halfW 1.5 the width check accepts
        // projections up to 2.0 in either direction.
        Vec3 relative = pos.subtract(session.origin());
        // Only particles in front of the aperture and within its extent
        if (relative.dot(session.normal()) <= 0
            || Math.abs(relative.dot(session.axisW())) > session.halfW() + APERTURE_MARGIN
            || Math.abs(relative.dot(session.axisH())) > session.halfH() + APERTURE_MARGIN
        ) {
            return false;
        }
        SubLevelContainer physicsContainer = SubLevelContainer.getContainer(particleWorld);
        SubLevel plot = physicsContainer == null
            ? null
            : physicsContainer.getSubLevel(session.ship());
        if (plot == null) {
            return false;
        }
        ParticleExtension sableParticle = (ParticleExtension) particle;
        // Identity comparison: only this session's plot counts as carrying the particle.
        boolean carriedByThisPlot = sableParticle.sable$getTrackingSubLevel() == plot;
        // The ship's bounds are copied into an AABB and grown by two blocks on every side. A free
        // particle must lie inside this box to migrate.
        AABB surroundings = new AABB(
            plot.boundingBox().minX(), plot.boundingBox().minY(), plot.boundingBox().minZ(),
            plot.boundingBox().maxX(), plot.boundingBox().maxY(), plot.boundingBox().maxZ()
        ).inflate(SHIP_MARGIN);
        if (!carriedByThisPlot && !surroundings.contains(pos)) {
            return false;
        }
        ClientLevel destinationWorld = ClientWorldLoader.getOptionalWorld(session.destDim());
        if (destinationWorld == null) {
            return false;
        }
        IEParticle ipParticle = (IEParticle) particle;
        Vec3 velocity = new Vec3(
            ipParticle.ip_getXd(), ipParticle.ip_getYd(), ipParticle.ip_getZd()
        );
        if (carriedByThisPlot) {
            // Add the ship's velocity at the particle (per second, so divided into per tick)
            Vector3d inPlot = plot.logicalPose().transformPositionInverse(new Vector3d(pos.x, pos.y, pos.z));
            // The helper is queried at the particle's position in plot-local coordinates. The
            // result is in blocks per second, so a ship speed of 20 adds 1 block per tick.
            Vector3d drift = Sable.HELPER.getVelocity(particleWorld, inPlot, new Vector3d());
            velocity = velocity.add(drift.x / 20.0, drift.y / 20.0, drift.z / 20.0);
        }
        IPPortalIsometry isometry = session.isometry();
        // A particle's position is the bottom center of its bounding box
        Vec3 mappedPos = isometry.mapPoint(pos.subtract(0.0, particle.getBoundingBox().getYsize() * 0.5, 0.0));
        // The previous position is mapped as well, so render interpolation between the old and new
        // positions happens in destination space rather than across the portal.
        Vec3 mappedLast = isometry.mapPoint(
            new Vec3(ipParticle.ip_getXo(), ipParticle.ip_getYo(), ipParticle.ip_getZo())
        );
        Vec3 mappedVelocity = isometry.mapVec(velocity);
        // Sub-level tracking is cleared before the level switch. Otherwise the particle would
        // remain bound to the source ship.
        sableParticle.sable$setTrackingSubLevel(null, mappedPos);
        ipParticle.ip_setWorld(destinationWorld);
        particle.setPos(mappedPos.x, mappedPos.y, mappedPos.z);
        ipParticle.ip_setXo(mappedLast.x);
        ipParticle.ip_setYo(mappedLast.y);
        ipParticle.ip_setZo(mappedLast.z);
        ipParticle.ip_setXd(mappedVelocity.x);
        ipParticle.ip_setYd(mappedVelocity.y);
        ipParticle.ip_setZd(mappedVelocity.z);
        return true;
    }
}
