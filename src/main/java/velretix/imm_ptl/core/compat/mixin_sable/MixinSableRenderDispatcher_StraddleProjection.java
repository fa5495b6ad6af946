/*
 * Adds a second pass to Sable's vanilla sub-level renderer. After each section-layer draw and each
 * block-entity draw for the normal sub-levels, it walks the straddle projections from
 * IPStraddleRender. For each ship it calls the same dispatcher method again with a one-element
 * list. That nested call reaches these same TAIL hooks, so each hook returns early while
 * isProjecting reports true. This check is what keeps the nested call from starting another walk
 * of the projections.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRopes;

/**
 * After Sable renders a section layer, renders it again for every straddle projection
 * (only for vanilla chunked render data and only when the shader has the
 * {@code ipa_ShipClipEquation} uniform). Skipped while a projection is already being drawn.
 */
@Mixin(value = VanillaSubLevelRenderDispatcher.class, remap = false)
public abstract class MixinSableRenderDispatcher_StraddleProjection {

    /**
     * At TAIL, Sable's own sub-levels are already drawn, and the projected pass reuses the same
     * render type, shader, camera and matrices unchanged.
     */
    @Inject(method = "renderSectionLayer", at = @At("TAIL"), require = 0)
    private void ip_drawProjections(
        Iterable<ClientSubLevel> subLevels,
        RenderType renderType,
        ShaderInstance shader,
        double camX, double camY, double camZ,
        Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
        float bobPartialTick,
        CallbackInfo ci
    ) {
        if (IPStraddleRender.isProjecting()) {
            return;
        }
        // Checked once per call, before any projection is visited: a shader without this uniform
        // gets no projected pass at all.
        if (shader.getUniform("ipa_ShipClipEquation") == null) {
            return;
        }

        // Casting through Object lets the mixin class call the target's own public methods at
        // runtime.
        VanillaSubLevelRenderDispatcher self =
            (VanillaSubLevelRenderDispatcher) (Object) this;
        IPStraddleRender.forEachProjection(ship -> {
            // Ships with any other kind of render data get no section layers here, unlike the
            // block-entity pass below, which takes every projected ship.
            if (ship.getRenderData() instanceof VanillaChunkedSubLevelRenderData) {
                self.renderSectionLayer(
                    java.util.List.of(ship),
                    renderType, shader,
                    camX, camY, camZ,
                    modelViewMatrix, projectionMatrix, bobPartialTick
                );
            }
        });
    }

    /**
     * Renders the block entities of every straddle projection after Sable's own pass,
     * plus the projected global block entities via {@link IPStraddleRopes}.
     */
    @Inject(method = "renderBlockEntities", at = @At("TAIL"), require = 0)
    private void ip_drawProjectedBlockEntities(
        java.lang.Iterable<dev.ryanhcode.sable.sublevel.ClientSubLevel> subLevels,
        dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher.BlockEntityRenderer blockEntityRenderer,
        double camX, double camY, double camZ,
        float bobPartialTick, CallbackInfo ci
    ) {
        if (IPStraddleRender.isProjecting()) {
            return;
        }
        VanillaSubLevelRenderDispatcher self =
            (VanillaSubLevelRenderDispatcher) (Object) this;
        // For each ship, block entities are drawn first through the dispatcher, then the ropes
        // helper draws its projected global block entities with the same camera position and
        // partial tick.
        IPStraddleRender.forEachProjection(ship -> {
            self.renderBlockEntities(
                java.util.List.of(ship),
                blockEntityRenderer,
                camX, camY, camZ, bobPartialTick
            );
            IPStraddleRopes.drawProjectedGlobalBlockEntities(
                ship,
                blockEntityRenderer,
                camX, camY, camZ, bobPartialTick
            );
        });
    }
}
