/*
 * Drops Sable's client punch attempt when the block that was hit belongs to a level other than the
 * local player's. A single HEAD hook decides before any of the target method runs.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Sable's client-side punch ({@code ClientSubLevelPunchHelper.clientTryPunch})
 * whenever the hit level is not the player's own level.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.network.client.ClientSubLevelPunchHelper", remap = false)
public class MixinSablePunch_CrossDimension {

    @Inject(method = "clientTryPunch", at = @At("HEAD"), cancellable = true, require = 0)
    private static void ip_skipOtherDimension(
        BlockHitResult blockHitResult, Level level, boolean testCreativeBreaking, CallbackInfo ci
    ) {
        Minecraft mc = Minecraft.getInstance();
        // With no player yet, the punch is left alone. Otherwise the levels are compared by object
        // identity, not by dimension key.
        if (mc.player != null && level != mc.player.level()) {
            ci.cancel();
        }
    }
}
