/*
 * Exposes the field holding the buffer pack that sections compile into, through a getter and a
 * setter, so other code can read the current pack or swap in another.
 */
package velretix.imm_ptl.core.mixin.client.render;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The buffer pack a section render dispatcher compiles into, readable and replaceable. */
@Mixin(SectionRenderDispatcher.class)
public interface IESectionRenderDispatcher {
    @Accessor("fixedBuffers")
    SectionBufferBuilderPack ip_getFixedBuffers();
    
    @Mutable
    @Accessor("fixedBuffers")
    void ip_setFixedBuffers(SectionBufferBuilderPack pack);
}
