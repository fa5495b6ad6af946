package velretix.imm_ptl.core.compat.sable_straddle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The debug outline ({@link IPStraddle#setDebugOutline}): particles along the edges of every
 * session's opening on the source side (end rods) and of its image on the destination side
 * (flames), and around the portal's rim bars.
 */
final class IPStraddleDebugOutline {
    /** Outlines are drawn every this many ticks; particles last longer than that. */
    private static final int EVERY_TICKS = 5;

    /** Spacing of the particles along an edge. */
    private static final double STEP = 0.5;

    private IPStraddleDebugOutline() {
    }

    static void draw(long tick) {
        // Returns on ticks not divisible by EVERY_TICKS, so with 5 only ticks 0, 5, 10 and so on
        // draw.
        if (tick % EVERY_TICKS != 0) {
            return;
        }
        IPStraddleSessions.forEach(session -> {
            // These are half extents: a portal 4 wide gives w of length 2, so the corners span the
            // full width.
            Vec3 w = session.portal.getAxisW().scale(session.portal.getWidth() * 0.5);
            Vec3 h = session.portal.getAxisH().scale(session.portal.getHeight() * 0.5);
            Vec3[] corners = rectangle(session.origin, w, h);
            outline(session.source, ParticleTypes.END_ROD, corners);
            // The source-side outline has already been sent, so the corners are mapped in place
            // into the destination.
            for (int i = 0; i < corners.length; i++) {
                corners[i] = session.isometry.mapPoint(corners[i]);
            }
            outline(session.dest, ParticleTypes.FLAME, corners);
            for (IPPortalRims.Bar bar : IPPortalRims.bars(session.portal)) {
                // the bar's face in the portal plane: its width and height axes
                outline(session.source, ParticleTypes.END_ROD, rectangle(bar.center(),
                    bar.axes()[0].scale(bar.halves()[0]), bar.axes()[2].scale(bar.halves()[2])));
            }
        });
    }

    private static Vec3[] rectangle(Vec3 centre, Vec3 halfW, Vec3 halfH) {
        return new Vec3[]{
            centre.subtract(halfW).subtract(halfH), centre.add(halfW).subtract(halfH),
            centre.add(halfW).add(halfH), centre.subtract(halfW).add(halfH)
        };
    }

    private static void outline(ServerLevel level, ParticleOptions particle, Vec3[] corners) {
        for (int i = 0; i < corners.length; i++) {
            Vec3 from = corners[i];
            Vec3 to = corners[(i + 1) % corners.length];
            // Every edge gets at least one particle, even a zero-length one. For example, an edge
            // 2.2 long gives ceil(4.4) = 5 steps.
            int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / STEP));
            // s stays below steps, so each edge leaves out its end corner; the next edge starts
            // there, and (i + 1) % length closes the loop.
            for (int s = 0; s < steps; s++) {
                Vec3 at = from.lerp(to, (double) s / steps);
                // A count of 1 with zero spread and zero speed puts exactly one particle at the
                // point.
                level.sendParticles(particle, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            }
        }
    }
}
