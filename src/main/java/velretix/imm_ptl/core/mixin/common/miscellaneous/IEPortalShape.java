/*
 * Reads PortalShape's static FRAME block predicate through a Mixin static accessor. The
 * AssertionError body is replaced when the mixin applies.
 */
package velretix.imm_ptl.core.mixin.common.miscellaneous;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.PortalShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PortalShape.class)
public interface IEPortalShape {
    @Accessor("FRAME")
    static BlockBehaviour.StatePredicate ip_getFrame() {
        throw new AssertionError();
    }
}
