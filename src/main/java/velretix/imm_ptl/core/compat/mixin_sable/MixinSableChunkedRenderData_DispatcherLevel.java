/*
 * Before a Sable sub-level compiles its chunk sections, this hook points the sub-level's own
 * section render dispatcher at two things: the sub-level's client level and the client's current
 * fixed buffer pack. Both updates happen at the start of each compile. As a result, sections are
 * built against whatever level and buffers are current at that moment, not those the dispatcher
 * held from before.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.mixin.client.render.IESectionRenderDispatcher;

@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public class MixinSableChunkedRenderData_DispatcherLevel {
    @Shadow
    @Final
    private ClientSubLevel subLevel;

    @Shadow
    @Final
    private SectionRenderDispatcher sectionRenderDispatcher;

    @Inject(method = "compileSections", at = @At("HEAD"), require = 0)
    private void ip_compileFromOwnLevel(
        PrioritizeChunkUpdates prioritizeChunkUpdates,
        RenderRegionCache renderRegionCache,
        Camera camera,
        CallbackInfo ci
    ) {
        ClientLevel shipLevel = this.subLevel.getLevel();

        if (shipLevel != null && this.sectionRenderDispatcher != null) {
            // Skipped when either is null, which leaves the dispatcher's previous level in place.
            this.sectionRenderDispatcher.setLevel(shipLevel);
        }

        // Point the dispatcher's fixed buffers at the client's current fixed buffer pack.
        RenderBuffers renderBuffers = Minecraft.getInstance().renderBuffers();
        if (this.sectionRenderDispatcher instanceof IESectionRenderDispatcher dispatcher
            && renderBuffers != null) {
            SectionBufferBuilderPack pack = renderBuffers.fixedBufferPack();

            // The setter runs only when the pack has changed, and only for a dispatcher that
            // exposes the accessor interface; otherwise the existing buffers stay.
            if (dispatcher.ip_getFixedBuffers() != pack) {
                dispatcher.ip_setFixedBuffers(pack);
            }
        }
    }
}
