/*
 * Around each SodiumDynamicLights updateAll call, the HEAD hook swaps the shared lastUpdate field
 * for the value saved for the client level's dimension. The RETURN hook saves it back. Whatever
 * updateAll does with lastUpdate therefore sees that dimension's own value. Inside the call, each
 * source's update is wrapped, and a source whose level is not the current client level is skipped.
 * The client level is read at every step, so the hooks rely on it staying the same for the whole
 * call.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import toni.sodiumdynamiclights.DynamicLightSource;
import toni.sodiumdynamiclights.SodiumDynamicLights;

/**
 * Portal rendering runs SodiumDynamicLights' update once per rendered level. The update time is
 * kept per dimension, and each pass only updates the light sources of the level being rendered.
 */
@Mixin(value = SodiumDynamicLights.class, remap = false)
public class MixinSodiumDynamicLights_PerDimensionUpdate {
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	
	@Unique
	private static boolean ip_logged = false;
	
	@Shadow
	private long lastUpdate;
	
	/**
	 * A dimension not yet seen starts from 0. For example, the first nether pass sets lastUpdate
	 * to 0 even if the overworld updated just before.
	 */
	@Unique
	private final Map<ResourceKey<Level>, Long> ip_lastUpdateByDimension = new HashMap<>();
	/**
	 * Captured at HEAD so RETURN saves to the same dimension; when it is null there is no client
	 * level, and lastUpdate is neither swapped nor saved.
	 */
	@Unique
	private ResourceKey<Level> ip_passDimension;
	
	@Inject(method = "updateAll", at = @At("HEAD"))
	private void ip_beginPass(LevelRenderer renderer, CallbackInfo ci) {
		ClientLevel level = Minecraft.getInstance().level;
		ip_passDimension = level == null ? null : level.dimension();
		if (ip_passDimension != null) {
			lastUpdate = ip_lastUpdateByDimension.getOrDefault(ip_passDimension, 0L);
		}
	}
	
	@Inject(method = "updateAll", at = @At("RETURN"))
	private void ip_endPass(LevelRenderer renderer, CallbackInfo ci) {
		if (ip_passDimension != null) {
			ip_lastUpdateByDimension.put(ip_passDimension, lastUpdate);
		}
	}
	
	@WrapOperation(
		method = "updateAll",
		at = @At(
			value = "INVOKE",
			target = "Ltoni/sodiumdynamiclights/DynamicLightSource;sodiumdynamiclights$updateDynamicLight(Lnet/minecraft/client/renderer/LevelRenderer;)Z"
		)
	)
	private boolean ip_updateOwnDimensionOnly(
		DynamicLightSource source,
		LevelRenderer renderer,
		Operation<Boolean> original
	) {
		Level passLevel = Minecraft.getInstance().level;
		// only update sources of the level being rendered
		if (passLevel == null || source.sdl$getDynamicLightLevel() == passLevel) {
			return original.call(source, renderer);
		}
		// Logged once at info level, naming the first skipped source, its level's dimension and
		// the dimension of the pass.
		if (!ip_logged) {
			ip_logged = true;
			ip_LOGGER.info(
				"[IPDynLights] dynamic lights are updated per dimension (first left to its own dimension: {} in {}, pass for {})",
				source.getClass().getSimpleName(),
				source.sdl$getDynamicLightLevel() == null ? null : source.sdl$getDynamicLightLevel().dimension().location(),
				passLevel.dimension().location()
			);
		}
		// The skipped source's update call yields false instead of running.
		return false;
	}
}
