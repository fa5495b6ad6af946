package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Refuses imm_ptl's server-side portal teleport for a player riding a Create
 * {@link CarriageContraptionEntity}, leaving the portal crossing to Create.
 *
 * <p>Returning a non-null reason from
 * {@code validatePlayerTeleportationAndGetReason} rejects the teleport.
 * {@code require = 0 / expect = 0}: if the method is missing, the mixin does nothing.
 */
@Mixin(value = ServerTeleportationManager.class, remap = false)
public class MixinIPTrainRiderTeleport {
    
    /**
     * Runs before any of imm_ptl's own checks, so a rider is rejected even when the portal would
     * otherwise allow the crossing.
     */
    @Inject(
        method = "validatePlayerTeleportationAndGetReason",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        expect = 0
    )
    private void ip_deferTrainRidersToCreate(
        ServerPlayer player,
        ResourceKey<Level> dimensionBefore,
        Vec3 posBefore,
        Portal portal,
        CallbackInfoReturnable<String> cir
    ) {
        // Only the direct vehicle is checked; a player on a different mount is validated as usual.
        if (!(player.getVehicle() instanceof CarriageContraptionEntity)) return;
        cir.setReturnValue("IP: rider on a Create train; Create handles the portal crossing");
    }
    
}
