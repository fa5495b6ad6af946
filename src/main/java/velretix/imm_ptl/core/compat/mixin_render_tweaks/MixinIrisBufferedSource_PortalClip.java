package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource;
import net.irisshaders.batchedentityrendering.impl.TransparencyType;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.compat.iris_integration.IPIrisBatchClip;

/**
 * Iris defers buffered draws until {@code FullyBufferedMultiBufferSource.endBatch()}; both flush
 * methods are run through {@link IPIrisBatchClip#aroundFlush} so the portal clipping applies to them.
 */
@Mixin(value = FullyBufferedMultiBufferSource.class, remap = false)
public class MixinIrisBufferedSource_PortalClip {
	/**
	 * The string descriptor selects only the no-argument endBatch overload.
	 */
	@WrapMethod(method = "endBatch()V", require = 0)
	private void ip_clipDeferredFlush(Operation<Void> original) {
		// The original flush runs inside aroundFlush, so the clip state applies to every deferred
		// draw it issues.
		IPIrisBatchClip.aroundFlush(() -> original.call());
	}
	
	@WrapMethod(method = "endBatchWithType", require = 0)
	private void ip_clipDeferredTypedFlush(TransparencyType type, Operation<Void> original) {
		// The typed flush is wrapped the same way, so draws flushed per transparency type are
		// clipped too.
		IPIrisBatchClip.aroundFlush(() -> original.call(type));
	}
}
