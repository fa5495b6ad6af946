package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import org.spongepowered.asm.mixin.Mixin;

/**
 * After Sable sends a full sync of a sub-level, lets {@code IPShipEntityRespawn}
 * re-send the ship's entities. Cancels nothing.
 */
@Mixin(value = SubLevelTrackingSystem.class, remap = false)
public class MixinSableTracking_EntityRespawn {

    @org.spongepowered.asm.mixin.Shadow
    @org.spongepowered.asm.mixin.Final
    private net.minecraft.server.level.ServerLevel level;

    /**
     * TAIL ordering means the client has the sub-level before its entities are re-sent; player and
     * data are not forwarded, only the level and sub-level.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
        method = "sendFullSync",
        at = @org.spongepowered.asm.mixin.injection.At("TAIL"),
        require = 0
    )
    private void ip_respawnShipEntities(
        net.minecraft.server.level.ServerPlayer player,
        ServerSubLevel subLevel,
        @org.jetbrains.annotations.Nullable net.minecraft.network.protocol.common.custom.CustomPacketPayload data,
        org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci
    ) {
        try {
            // Never let an entity-respawn bug break sublevel syncing.
            velretix.imm_ptl.core.compat.sable_integration.IPShipEntityRespawn.onFullSync(
                this.level, subLevel
            );
        } catch (Throwable ignored) {
        }
    }
}
