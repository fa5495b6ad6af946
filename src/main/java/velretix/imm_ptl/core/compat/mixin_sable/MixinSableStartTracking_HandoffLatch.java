package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.network.packets.tcp.ClientboundStartTrackingSubLevelPacket;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Notifies {@code IPStraddleHandoffLatch} around the client's handling of a
 * start-tracking packet:
 *
 * <ul>
 *   <li>{@code handle} HEAD: release the held slot for the packet's plot and sub-level id.</li>
 *   <li>{@code handle} TAIL: report the tracked sub-level id.</li>
 * </ul>
 *
 * Every hook is {@code require=0}.
 */
@Mixin(value = ClientboundStartTrackingSubLevelPacket.class, remap = false,
    priority = 900)
public abstract class MixinSableStartTracking_HandoffLatch {

    /**
     * Shadows are declared separately from the dup-guard mixin on the same packet; each mixin
     * needs its own.
     */
    @org.spongepowered.asm.mixin.Shadow
    public abstract long plotCoordinate();

    @org.spongepowered.asm.mixin.Shadow
    public abstract java.util.UUID subLevelID();

    /**
     * priority = 900 applies this mixin before default-priority ones, so this HEAD hook is
     * expected to run ahead of the dup guard's HEAD hook. It has no try/catch, so an exception
     * from the latch propagates into packet handling.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
        method = "handle",
        at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
        require = 0)
    private void ip_releaseHeldSlot(
        foundry.veil.api.network.handler.PacketContext context,
        org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci
    ) {
        long plot = plotCoordinate();
        velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleHandoffLatch
            .releaseSlot(context.level(),
                net.minecraft.world.level.ChunkPos.getX(plot),
                net.minecraft.world.level.ChunkPos.getZ(plot),
                subLevelID());
    }

    /**
     * The TAIL hook does not run when another HEAD hook cancels handle, so onTracked fires only
     * when the stock handler actually completed.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
        method = "handle",
        at = @org.spongepowered.asm.mixin.injection.At("TAIL"),
        require = 0)
    private void ip_linkHeldCopy(
        foundry.veil.api.network.handler.PacketContext context,
        org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci
    ) {
        velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleHandoffLatch
            .onTracked(context.level(), subLevelID());
    }
}
