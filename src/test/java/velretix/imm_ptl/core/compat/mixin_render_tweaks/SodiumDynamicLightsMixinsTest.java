/*
 * Tests two Sodium Dynamic Lights mixins by calling their handlers through reflection. The
 * per-dimension mixin brackets each render pass with begin and end handlers. A source is updated
 * only when its level is the client's current level, and the mixin keeps a lastUpdate value for
 * each level, which is swapped in at the start of a pass. For sources in
 * IPDynLightsSuppression.suppressed, the other mixin returns the light level passed in instead of
 * the original computation.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import toni.sodiumdynamiclights.DynamicLightSource;

import velretix.imm_ptl.core.compat.IPDynLightsSuppression;

class SodiumDynamicLightsMixinsTest {
    /** A light source in a level; compared by identity, as SDL's sources are. */
    static final class Light implements DynamicLightSource {
        final Level level;
        Light(Level level) { this.level = level; }
        /**
         * Position, luminance and the update hooks return fixed values; the tests tell sources
         * apart only by level or by identity.
         */
        public double sdl$getDynamicLightX() { return 0; }
        public double sdl$getDynamicLightY() { return 0; }
        public double sdl$getDynamicLightZ() { return 0; }
        public Level sdl$getDynamicLightLevel() { return level; }
        public void sdl$resetDynamicLight() { }
        public int sdl$getLuminance() { return 15; }
        public void sdl$dynamicLightTick() { }
        public boolean sdl$shouldUpdateDynamicLight() { return true; }
        public boolean sodiumdynamiclights$updateDynamicLight(LevelRenderer renderer) { return true; }
        public void sodiumdynamiclights$scheduleTrackedChunksRebuild(LevelRenderer renderer) { }
    }

    /**
     * Finds a handler declared on the mixin class by its exact parameter types and opens it for
     * reflective calls.
     */
    static Method handler(Class<?> mixin, String name, Class<?>... parameters) throws NoSuchMethodException {
        Method method = mixin.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    @Test
    void aPassUpdatesOnlyTheRenderedLevelsSourcesWithThatLevelsLastUpdate() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel overworld = new ClientLevel(Level.OVERWORLD, 8, mc.levelRenderer);
        ClientLevel nether = new ClientLevel(Level.NETHER, 8, mc.levelRenderer);
        MixinSodiumDynamicLights_PerDimensionUpdate sdl = new MixinSodiumDynamicLights_PerDimensionUpdate();
        Method begin = handler(sdl.getClass(), "ip_beginPass", LevelRenderer.class, org.spongepowered.asm.mixin.injection.callback.CallbackInfo.class);
        Method end = handler(sdl.getClass(), "ip_endPass", LevelRenderer.class, org.spongepowered.asm.mixin.injection.callback.CallbackInfo.class);
        Method update = handler(sdl.getClass(), "ip_updateOwnDimensionOnly", DynamicLightSource.class, LevelRenderer.class, Operation.class);
        Field lastUpdate = sdl.getClass().getDeclaredField("lastUpdate");
        lastUpdate.setAccessible(true);
        List<Level> updated = new ArrayList<>();
        // Stands in for SDL's own update: it records the source's level and returns true, because
        // ArrayList.add always returns true.
        Operation<Boolean> original = args -> updated.add(((Light) args[0]).level);
        try {
            mc.setLevel(overworld);
            // The client's current level decides which dimension the pass belongs to, and the
            // CallbackInfo argument is passed as null.
            begin.invoke(sdl, mc.levelRenderer, null);
            assertEquals(true, update.invoke(sdl, new Light(overworld), mc.levelRenderer, original));
            // A nether source during an overworld pass gets false without reaching the original,
            // so updated still holds one entry.
            assertEquals(false, update.invoke(sdl, new Light(nether), mc.levelRenderer, original));
            // Gives the overworld pass a non-zero lastUpdate, so the value saved by the end
            // handler for that level can be recognized later.
            lastUpdate.setLong(sdl, 100);
            end.invoke(sdl, mc.levelRenderer, null);

            mc.setLevel(nether);
            begin.invoke(sdl, mc.levelRenderer, null);
            assertEquals(0L, lastUpdate.getLong(sdl), "the nether was never updated");
            update.invoke(sdl, new Light(nether), mc.levelRenderer, original);
            end.invoke(sdl, mc.levelRenderer, null);

            mc.setLevel(overworld);
            begin.invoke(sdl, mc.levelRenderer, null);
            // Back in the overworld, begin restores the 100 saved when the overworld pass ended,
            // not the value left by the nether pass.
            assertEquals(100L, lastUpdate.getLong(sdl));
            // Only the two same-dimension updates reached the original, in pass order.
            assertEquals(List.of(overworld, nether), updated);
        } finally {
            mc.clearClientLevel(null);
        }
    }

    @Test
    void suppressedSourcesGiveNoLight() throws Exception {
        Method maxLevel = handler(MixinSodiumDynamicLights_StraddleLights.class, "ip_skipSuppressed",
            BlockPos.class, DynamicLightSource.class, double.class, Operation.class);
        // The empty anonymous body lets the mixin class be instantiated even if it is declared
        // abstract.
        MixinSodiumDynamicLights_StraddleLights sdl = new MixinSodiumDynamicLights_StraddleLights() { };
        Light farLamp = new Light(null);
        Light nearLamp = new Light(null);
        Operation<Double> original = args -> 12.0;
        // Membership is by identity, since the two lamps are otherwise alike.
        IPDynLightsSuppression.suppressed = Set.of(farLamp);
        try {
            // For the suppressed lamp the 3.0 passed in comes back and the original's 12.0 is
            // ignored.
            assertEquals(3.0, maxLevel.invoke(sdl, BlockPos.ZERO, farLamp, 3.0, original));
            assertEquals(12.0, maxLevel.invoke(sdl, BlockPos.ZERO, nearLamp, 3.0, original));
        } finally {
            IPDynLightsSuppression.suppressed = Set.of();
        }
    }
}
