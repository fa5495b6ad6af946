/*
 * Replaces DH's static choice of lightmap level with the wrapper of Minecraft's current client
 * level, falling through to DH's own method when no level is set or no wrapper exists for it.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftRenderWrapper_neoforge;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper_neoforge;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns the wrapper of the level currently set in Minecraft as DH's lightmap level.
 */
@Mixin(value = MinecraftRenderWrapper_neoforge.class, remap = false)
public class MixinDhRenderWrapper_LightmapLevel {
    @Inject(
        method = "getLightmapClientLevelWrapper",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private static void ip_fileLightmapUnderCurrentLevel(CallbackInfoReturnable<IClientLevelWrapper> cir) {
        // Read at call time, so the result changes whenever Minecraft's level field is reassigned.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            IClientLevelWrapper wrapper = ClientLevelWrapper_neoforge.getWrapper(level);
            // A null wrapper leaves the method uncancelled so DH computes its own answer.
            if (wrapper != null) {
                cir.setReturnValue(wrapper);
            }
        }
    }
}
