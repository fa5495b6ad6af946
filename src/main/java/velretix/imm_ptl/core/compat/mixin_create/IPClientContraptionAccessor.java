/*
 * Mixin accessor that returns the Contraption held in a Create ClientContraption's contraption
 * field, so client code can get from the render-side object to its contraption.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.render.ClientContraption;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ClientContraption.class, remap = false)
public interface IPClientContraptionAccessor {
    @Accessor("contraption")
    Contraption ip_getContraption();
}
