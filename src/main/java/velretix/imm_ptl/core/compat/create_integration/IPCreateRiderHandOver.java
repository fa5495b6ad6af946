package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.compat.mixin_create.IPCarriageAccessor;

/**
 * Re-seats the riders of a carriage that has copies in more than one dimension.
 *
 * <p>On the server, every per-dimension copy that is crossing a portal runs its own
 * {@code updatePassengerLoadout}, so riders on each copy are seated there.
 */
public final class IPCreateRiderHandOver {

    /** Tolerance behind the portal plane that still counts as the own side. */
    private static final double MARGIN = 0.05;

    /** Height of the rider's head above the seat block. */
    private static final double HEAD = 1.2;

    private IPCreateRiderHandOver() {
    }

    /** Whether the seat lies on the entry's own side of the crossing portal plane. */
    public static boolean isOnOwnSide(
        CarriageContraptionEntity cce, IPCreateCarriageCrossing.Crossing crossing, BlockPos localSeat
    ) {
        // The head point is the seat block's centre raised by HEAD, so the side test follows the
        // rider's eye rather than the seat's floor.
        Vec3 head = cce.toGlobalVector(
            new Vec3(localSeat.getX() + 0.5, localSeat.getY() + HEAD, localSeat.getZ() + 0.5), 1.0F
        );

        // A positive dot product means the head is in front of the keep plane; values down to
        // -MARGIN (0.05 blocks behind) still count, so a head resting exactly on the plane keeps
        // its side.
        return head.subtract(crossing.keepPoint()).dot(crossing.keepNormal()) > -MARGIN;
    }

    /**
     * Server only and skipped in stock mode; it runs only when the carriage has copies in at least
     * two dimensions, because a single copy has no hand-over to do.
     */
    public static void tick(Carriage carriage, Level level) {
        if (IPCreateCarriageCrossing.STOCK || level.isClientSide()) {
            return;
        }

        // Copied into a list so that updatePassengerLoadout cannot change the map while it is
        // being iterated.
        List<Carriage.DimensionalCarriageEntity> entities
            = new ArrayList<>(((IPCarriageAccessor) carriage).ip_getEntities().values());

        if (entities.size() < 2) {
            return;
        }

        // Each crossing copy re-seats its own riders.
        for (Carriage.DimensionalCarriageEntity dce : entities) {
            // Null entries, dead or removed entities and copies that are not crossing a portal are
            // all skipped, so only live crossing copies re-seat their riders.
            CarriageContraptionEntity cce = dce == null ? null : dce.entity.get();
            if (cce == null || cce.isRemoved()
                || IPCreateCarriageCrossing.of(cce, dce) == null) {
                continue;
            }

            dce.updatePassengerLoadout();
        }
    }
}
