package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;

/**
 * When the stock {@code noBlocksAround} check finds no blocks, treats the entity as
 * supported if its bounding box (inflated by 1) intersects the mapped bounds of a
 * straddle projection into its level.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public class MixinServerGamePacketListener_StraddleFloating {

    @org.spongepowered.asm.mixin.injection.Inject(
        method = "noBlocksAround",
        at = @org.spongepowered.asm.mixin.injection.At("RETURN"),
        cancellable = true,
        require = 0
    )
    private void ip_farHalfIsGround(
        Entity entity,
        org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir
    ) {
        // When stock logic already found blocks, the player counts as supported and nothing
        // changes.
        if (!cir.getReturnValueZ()) {
            return;
        }
        for (velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut.Projection projection
            : velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut.projectionsInto(entity.level())) {
            AABB aabb = projection.mappedBounds();
            // The entity box is inflated by 1 in every direction, so standing within one block of
            // a projected ship counts as ground.
            if (aabb.intersects(entity.getBoundingBox().inflate(1.0))) {
                // Returning false means blocks were found, so the player is not treated as
                // floating.
                cir.setReturnValue(false);
                return;
            }
        }
    }
}
