package velretix.imm_ptl.core.mixin.client;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ClientWorldLoader;

/** When the client shuts down, its levels are dropped and ClientExitEvent is posted. */
@Mixin(Minecraft.class)
public class MixinMinecraft_ClientExit {
    /**
     * Runs at the head of close, before the game's own shutdown, so the levels are still there to
     * be dropped.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void ip_onClose(CallbackInfo ci) {
        ClientWorldLoader.onClientExit();
    }
}
