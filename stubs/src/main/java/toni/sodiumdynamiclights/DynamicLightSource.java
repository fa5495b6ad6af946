// Stand-in for Sodium Dynamic Lights' DynamicLightSource: the mod is not served by any registry here; only the members
// this mod calls or implements. Enabling a source adds it to SodiumDynamicLights' set.
package toni.sodiumdynamiclights;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.level.Level;

public interface DynamicLightSource {
    double sdl$getDynamicLightX();

    double sdl$getDynamicLightY();

    double sdl$getDynamicLightZ();

    Level sdl$getDynamicLightLevel();

    void sdl$resetDynamicLight();

    int sdl$getLuminance();

    void sdl$dynamicLightTick();

    boolean sdl$shouldUpdateDynamicLight();

    boolean sodiumdynamiclights$updateDynamicLight(LevelRenderer renderer);

    void sodiumdynamiclights$scheduleTrackedChunksRebuild(LevelRenderer renderer);

    default boolean sdl$isDynamicLightEnabled() {
        return SodiumDynamicLights.get().containsLightSource(this);
    }

    default void sdl$setDynamicLightEnabled(boolean enabled) {
        sdl$resetDynamicLight();
        if (enabled) {
            SodiumDynamicLights.get().addLightSource(this);
        } else {
            SodiumDynamicLights.get().removeLightSource(this);
        }
    }
}
