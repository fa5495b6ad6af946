/*
 * Mixin invoker that gives outside code two static kinetic helpers from Create: the rotation
 * modifier toward a direction for a KineticBlockEntity, and the list of its connected kinetic
 * neighbours.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// exposes RotationPropagator.getAxisModifier / getConnectedNeighbours
@Mixin(value = RotationPropagator.class, remap = false)
public interface IPRotationPropagatorInvoker {
    @Invoker("getAxisModifier")
    static float ip$getAxisModifier(KineticBlockEntity be, Direction direction) {
        // Mixin replaces this body when the invoker is applied, so the throw only happens if the
        // mixin did not apply.
        throw new AssertionError();
    }

    @Invoker("getConnectedNeighbours")
    static List<KineticBlockEntity> ip$getConnectedNeighbours(KineticBlockEntity be) {
        throw new AssertionError();
    }
}
