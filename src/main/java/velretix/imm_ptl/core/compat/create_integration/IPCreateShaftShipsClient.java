package velretix.imm_ptl.core.compat.create_integration;

import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.impl.visualization.VisualManagerImpl;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.flywheel.SubLevelEmbedding;
import dev.ryanhcode.sable.neoforge.mixinterface.compatibility.flywheel.BlockEntityStorageExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;

/** The client half of {@link IPCreateShaftShips}. */
final class IPCreateShaftShipsClient {

    private IPCreateShaftShipsClient() {
    }

    /**
     * The flywheel embedding Sable keeps for a ship frame in this visualization manager; {@code null}
     * for a frame that is not a ship or a ship without an embedding there.
     */
    @Nullable
    static VisualEmbedding embeddingOf(VisualizationManagerImpl manager, IPCreatePortalShafts.Frame frame) {
        // Any missing link in the chain (not a ship, a different manager or storage type) gives
        // null instead of an exception.
        if (!(frame instanceof IPCreateShaftShips.ShipFrame shipFrame)
            || !(manager.blockEntities() instanceof VisualManagerImpl<?, ?> blockEntities)
            || !(blockEntities.getStorage() instanceof BlockEntityStorageExtension storage)) {
            return null;
        }

        try {
            SubLevelEmbedding info = storage.sable$getEmbeddingInfo(shipFrame.subLevel());
            return info != null ? info.embedding() : null;
        }
        catch (IllegalArgumentException e) {
            // not a client-side ship
            return null;
        }
    }

    /**
     * The ship frame's interpolated {@code renderPose} as a matrix; {@code null} for a frame that is
     * not a client ship.
     */
    @Nullable
    static Matrix4d renderPose(IPCreatePortalShafts.Frame frame) {
        // On the server, or for a non-client sub-level, this gives null; the client uses the
        // interpolated render pose, not the logical pose.
        if (frame instanceof IPCreateShaftShips.ShipFrame shipFrame
            && shipFrame.subLevel() instanceof ClientSubLevel clientSubLevel) {
            return clientSubLevel.renderPose().bakeIntoMatrix(new Matrix4d());
        }

        return null;
    }
}
