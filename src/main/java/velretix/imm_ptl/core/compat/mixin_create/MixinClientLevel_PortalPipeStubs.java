/*
 * On the client, passes every block update reported through sendBlockUpdated to three handlers:
 * portal pipe stubs, portal shaft halves and portal track stubs. Each handler gets the old and new
 * states, and the pipe and track handlers also get the update flags. The hook runs at the head,
 * before the level's own handling of the update.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipeStubs;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShaftHalves;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTrackStubs;

@Mixin(ClientLevel.class)
public abstract class MixinClientLevel_PortalPipeStubs {
    @Inject(
        method = "sendBlockUpdated",
        at = @At("HEAD")
    )
    private void ip$pipeStubs(
        BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci
    ) {
        // The handlers are called in a fixed order: pipes, then shafts, then tracks.
        IPCreatePortalPipeStubs.onBlockChanged(oldState, newState, flags);
        IPCreatePortalShaftHalves.onBlockChanged(oldState, newState);
        IPCreatePortalTrackStubs.onBlockChanged(oldState, newState, flags);
    }
}
