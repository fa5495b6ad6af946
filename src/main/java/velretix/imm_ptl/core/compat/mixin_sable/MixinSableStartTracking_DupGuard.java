package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Checks the target plot before the client handles a start-tracking packet:
 * (1) plot is empty -> proceed normally.
 * (2) plot holds the same UUID -> duplicate; cancel this start-tracking.
 * (3) plot holds a different UUID -> remove the stale sub-level, then let the
 * stock handler run.
 * Any failure is logged and the stock handler runs.
 */
@Mixin(value = ClientboundStartTrackingSubLevelPacket.class, remap = false)
public abstract class MixinSableStartTracking_DupGuard {

    @org.spongepowered.asm.mixin.Unique
    private static final org.slf4j.Logger ip_LOGGER =
        com.mojang.logging.LogUtils.getLogger();

    /**
     * Plot coordinate is a packed chunk position; it is unpacked with ChunkPos.getX and getZ.
     */
    @Shadow public abstract long plotCoordinate();
    @Shadow public abstract java.util.UUID subLevelID();

    @org.spongepowered.asm.mixin.injection.Inject(
        method = "handle",
        at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void ip_replaceStaleSubLevel(
        foundry.veil.api.network.handler.PacketContext context,
        CallbackInfo ci
    ) {
        try {
            net.minecraft.world.level.Level level = context.level();
            // Without a level there is no container to check, so the stock handler runs unchanged.
            if (level == null) return;
            dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
                dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
            if (!(container instanceof ClientSubLevelContainer)) return;

            long plot = plotCoordinate();
            int px = net.minecraft.world.level.ChunkPos.getX(plot);
            int pz = net.minecraft.world.level.ChunkPos.getZ(plot);
            dev.ryanhcode.sable.sublevel.SubLevel existing = container.getSubLevel(px, pz);

            // Case (1): the plot is empty.
            if (existing == null) return;

            // Case (2): the same ship is already tracked here. Handling the packet again would
            // allocate a second sub-level over the same plot.
            if (existing.getUniqueId().equals(subLevelID())) {
                ip_LOGGER.debug(
                    "[IPSableDupGuard] ship {} already tracked at plot {}, {}; skipping duplicate start-tracking",
                    existing.getUniqueId(), px, pz
                );
                ci.cancel();
                return;
            }

            // Different UUID: free the plot so the stock handler can allocate the new sub-level.
            ip_LOGGER.debug(
                "[IPSableDupGuard] replacing stale sub-level at plot {}, {} (uuid {})",
                px, pz, existing.getUniqueId()
            );
            // Case (3): the removal must finish before the stock handler runs, or its allocation
            // would find the plot occupied. The REMOVED reason is used for the old sub-level.
            container.removeSubLevel(px, pz, dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason.REMOVED);
        } catch (Throwable t) {
            ip_LOGGER.warn("[IPSableDupGuard] guard failed, letting stock handler run: {}", String.valueOf(t));
        }
    }
}
