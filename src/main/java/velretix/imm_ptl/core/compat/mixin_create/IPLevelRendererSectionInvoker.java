/*
 * Mixin invoker that exposes LevelRenderer.setSectionDirty, which marks the section at the given
 * section coordinates (not block coordinates) for rebuild, with a flag for main-thread rebuilding.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelRenderer.class)
public interface IPLevelRendererSectionInvoker {
    @Invoker("setSectionDirty")
    void ip$setSectionDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread);
}
