/*
 * Intercepts getClientLevelWrapper on DH's combined client-server level so that a non-player
 * dimension's DH level is paired with the client level of that same dimension. It goes from the
 * server level wrapper to the Minecraft ServerLevel, takes its dimension key, looks up the client
 * world loaded for that key and wraps it. If IPDhPortalView is disabled, the dimension is the
 * player's, or any step yields null or throws, the injection returns without a value and DH's
 * original method runs.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper_neoforge;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper_neoforge;
import com.seibel.distanthorizons.core.level.AbstractDhServerLevel;
import com.seibel.distanthorizons.core.level.DhClientServerLevel;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalView;
import velretix.imm_ptl.core.render.context_management.RenderStates;

/**
 * For a DH client-server level of a dimension other than the player's own, returns the
 * client level wrapper of that same dimension, if the client has that level loaded.
 */
@Mixin(value = DhClientServerLevel.class, remap = false)
public class MixinDhClientServerLevel_OwnDimensionWrapper {
    @Inject(
        method = "getClientLevelWrapper",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void ip_wrapperOfOwnDimension(CallbackInfoReturnable<IClientLevelWrapper> cir) {
        if (!IPDhPortalView.ENABLED) {
            return;
        }
        try {
            // The mixin class is not a subtype of AbstractDhServerLevel at compile time, so this
            // is cast through Object to reach the inherited getServerLevelWrapper.
            if (!(((AbstractDhServerLevel)(Object)this).getServerLevelWrapper()
                instanceof ServerLevelWrapper_neoforge serverWrapper)) {
                return;
            }
            ServerLevel serverLevel = serverWrapper.getWrappedMcObject();
            if (serverLevel == null) {
                return;
            }
            ResourceKey<Level> dim = serverLevel.dimension();
            // The player's own dimension keeps DH's own handling
            if (dim.equals(RenderStates.originalPlayerDimension)) {
                return;
            }
            // Null means the client has not loaded this dimension, and DH's own wrapper is kept.
            ClientLevel clientLevel = ClientWorldLoader.getOptionalWorld(dim);
            if (clientLevel == null) {
                return;
            }
            IClientLevelWrapper wrapper = ClientLevelWrapper_neoforge.getWrapper(clientLevel);
            // Only a non-null wrapper cancels the original method.
            if (wrapper != null) {
                cir.setReturnValue(wrapper);
            }
        }
        catch (Throwable ignored) {
        }
    }
}
