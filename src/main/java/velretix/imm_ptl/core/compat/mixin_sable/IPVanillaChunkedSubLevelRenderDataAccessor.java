/*
 * Mixin accessor that exposes the SectionRenderDispatcher held by Sable's
 * VanillaChunkedSubLevelRenderData; the target class is named by a string in targets rather than
 * by a class literal.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData", remap = false)
public interface IPVanillaChunkedSubLevelRenderDataAccessor {
    @Accessor("sectionRenderDispatcher")
    SectionRenderDispatcher ip_getSectionRenderDispatcher();
}
