/*
 * Mixin accessor that returns the viewport selector's stored creator supplier; each get() on it
 * builds a fresh Voxy viewport, which the portal-view mixin uses to give each portal its own.
 */
package velretix.imm_ptl.core.compat.mixin_voxy;

import java.util.function.Supplier;

import me.cortex.voxy.client.core.rendering.Viewport;
import me.cortex.voxy.client.core.rendering.ViewportSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ViewportSelector.class, remap = false)
public interface IPVoxyViewportSelectorAccessor {
	@Accessor("creator")
	Supplier<? extends Viewport<?>> ip_getCreator();
}
