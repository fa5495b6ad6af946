/*
 * Adds two things to SodiumDynamicLights through its shadowed fields. The first is a visitor over
 * the light-source set that holds the set's read lock. The second is a wrap around each
 * maxDynamicLightLevel call in getDynamicLightLevel that leaves the running level unchanged for
 * suppressed sources.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.IPDynLightsSuppression;
import velretix.imm_ptl.core.compat.IPSodiumDynamicLightsExt;

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.SodiumDynamicLights;

/**
 * <ul>
 *     <li>Light-source iteration under the SodiumDynamicLights light-sources lock.</li>
 *     <li>Sources in {@link IPDynLightsSuppression#suppressed} are left out of
 *     {@code getDynamicLightLevel}.</li>
 * </ul>
 */
@Mixin(value = SodiumDynamicLights.class, remap = false)
public abstract class MixinSodiumDynamicLights_StraddleLights implements IPSodiumDynamicLightsExt {
	@Shadow
	@Final
	private Set<DynamicLightSource> dynamicLightSources;
	
	@Shadow
	@Final
	private ReentrantReadWriteLock lightSourcesLock;
	
	@Override
	public void ip_forEachSource(Consumer<DynamicLightSource> action) {
		// Taking the read lock allows other readers but blocks holders of the write lock while the
		// loop runs; the finally releases it even if the action throws.
		lightSourcesLock.readLock().lock();
		try {
			for (DynamicLightSource source : dynamicLightSources) {
				action.accept(source);
			}
		} finally {
			lightSourcesLock.readLock().unlock();
		}
	}
	
	@WrapOperation(
		method = "getDynamicLightLevel(Lnet/minecraft/core/BlockPos;)D",
		at = @At(
			value = "INVOKE",
			target = "Ltoni/sodiumdynamiclights/SodiumDynamicLights;maxDynamicLightLevel(Lnet/minecraft/core/BlockPos;Ltoni/sodiumdynamiclights/DynamicLightSource;D)D"
		)
	)
	private double ip_skipSuppressed(
		BlockPos pos,
		DynamicLightSource source,
		double currentLightLevel,
		Operation<Double> original
	) {
		// The isEmpty check skips the contains lookup in the common case where nothing is
		// suppressed.
		Set<Object> suppressed = IPDynLightsSuppression.suppressed;
		if (!suppressed.isEmpty() && suppressed.contains(source)) {
			// Returning currentLightLevel unchanged means this source adds nothing: a running
			// level of 7 stays 7 whatever the source emits.
			return currentLightLevel;
		}
		return original.call(pos, source, currentLightLevel);
	}
}
