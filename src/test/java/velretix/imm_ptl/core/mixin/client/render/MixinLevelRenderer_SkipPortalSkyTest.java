/*
 * Drives the sky handler of MixinLevelRenderer_SkipPortalSky directly in three cases: with no
 * WorldRenderInfo pushed, and with one pushed whose last constructor argument is false and then
 * true. For each case it records whether the wrapped sky operation ran and whether
 * IPPortalPassDepthClear's static renderingSky flag was set while it ran.
 */
package velretix.imm_ptl.core.mixin.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.render.IPPortalPassDepthClear;
import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

class MixinLevelRenderer_SkipPortalSkyTest {
    /**
     * Reads the static flag by reflection; a missing field becomes an AssertionError, so the test
     * fails instead of throwing a checked exception.
     */
    static boolean renderingSky() {
        try {
            Field flag = IPPortalPassDepthClear.class.getDeclaredField("renderingSky");
            flag.setAccessible(true);
            return flag.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void skySkippedOnlyInASkylessPortalViewAndFlaggedOnlyWhileDrawn() throws Exception {
        TestGame.startMod();
        Method renderSky = MixinLevelRenderer_SkipPortalSky.class.getDeclaredMethod("ip_skipSkyInPortalView",
            Matrix4f.class, Matrix4f.class, float.class, Camera.class, boolean.class, Runnable.class, Operation.class);
        renderSky.setAccessible(true);
        MixinLevelRenderer_SkipPortalSky mixin = new MixinLevelRenderer_SkipPortalSky();
        List<String> drawn = new ArrayList<>();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, 8, new LevelRenderer(Minecraft.getInstance()));

        // null stands for the top-level view with nothing pushed, while false and true are passed
        // as the last argument of the pushed render info.
        for (Boolean portalSky : new Boolean[]{null, false, true}) {
            if (portalSky != null) {
                WorldRenderInfo.pushRenderInfo(new WorldRenderInfo(level, Vec3.ZERO, 8, true, portalSky));
            }
            try {
                Operation<Void> sky = args -> {
                    // Each entry pairs the case with the flag seen while the sky draws, for
                    // example "null flagged".
                    drawn.add(portalSky + (renderingSky() ? " flagged" : " unflagged"));
                    return null;
                };
                renderSky.invoke(mixin, new Matrix4f(), new Matrix4f(), 0f, new Camera(), false, (Runnable) () -> {}, sky);
            } finally {
                // Pops only what was pushed, and does it in finally, so a failing invoke does not
                // leave render info behind for the next case.
                if (portalSky != null) {
                    WorldRenderInfo.popRenderInfo();
                }
            }
            // After every call the flag must be clear again, whether or not the sky ran.
            assertFalse(renderingSky());
        }
        // The false case drew nothing, so the sky is skipped only there, and both cases that drew
        // saw the flag set.
        assertEquals(List.of("null flagged", "true flagged"), drawn);
    }
}
