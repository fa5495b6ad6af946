/*
 * Tests the wrapper around Iris's deferred buffer flush. While a portal layer is pushed, the
 * wrapped flush must run with front clipping and the normal-entity flag both on; otherwise it must
 * run with both off. A recording Operation captures the two flags at the moment it runs, and the
 * final asserts show that both flags are off again once the calls return.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.CrossPortalEntityRenderer;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

class MixinIrisBufferedSource_PortalClipTest {
    @Test
    void deferredFlushIsClippedInAPortalPassAndNotOtherwise() throws Exception {
        MinecraftServer server = TestGame.server();
        Portal portal = TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(10, 70, 10));
        Method endBatch = MixinIrisBufferedSource_PortalClip.class.getDeclaredMethod("ip_clipDeferredFlush", Operation.class);
        endBatch.setAccessible(true);
        MixinIrisBufferedSource_PortalClip source = new MixinIrisBufferedSource_PortalClip();
        List<Boolean> clipped = new ArrayList<>();
        // Records whether both flags were on at the moment of the flush, and returns null as a
        // Void operation has to.
        Operation<Void> flush = args -> {
            clipped.add(FrontClipping.isClippingEnabled && CrossPortalEntityRenderer.isRenderingEntityNormally);
            return null;
        };

        endBatch.invoke(source, flush);
        PortalRendering.pushPortalLayer(portal);
        try {
            endBatch.invoke(source, flush);
        } finally {
            PortalRendering.popPortalLayer();
        }
        // The first call ran outside any portal and the second inside one, giving [false, true].
        assertEquals(List.of(false, true), clipped);
        assertFalse(FrontClipping.isClippingEnabled);
        assertFalse(CrossPortalEntityRenderer.isRenderingEntityNormally);
    }
}
