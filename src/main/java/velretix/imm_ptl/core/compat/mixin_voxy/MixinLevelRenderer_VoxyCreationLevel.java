package velretix.imm_ptl.core.compat.mixin_voxy;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import velretix.imm_ptl.core.compat.voxy_integration.IPVoxyPortalView;

/**
 * Marks the level of this level renderer while allChanged runs, so a Voxy renderer created during it
 * can be bound to that level.
 */
@Mixin(LevelRenderer.class)
public class MixinLevelRenderer_VoxyCreationLevel {

	@Shadow
	private ClientLevel level;
	
	@WrapMethod(
		method = "allChanged"
	)
	private void ip_voxyCreationLevel(Operation<Void> original) {
		// Must run before allChanged so any Voxy renderer made inside sees this renderer's level.
		IPVoxyPortalView.beginRendererCreation(level);
		try {
			original.call();
		} finally {
			IPVoxyPortalView.endRendererCreation();
		}
	}
}
