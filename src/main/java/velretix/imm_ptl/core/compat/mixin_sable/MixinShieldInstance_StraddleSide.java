package velretix.imm_ptl.core.compat.mixin_sable;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Passes the result of a shield instance's {@code clipShell} through
 * {@code IPStraddleShields.keepSide} and replaces it when that returns a different result.
 */
@Mixin(targets = "com.anton.shieldgenerators.ShieldRegistry$ShieldInstance", remap = false)
public class MixinShieldInstance_StraddleSide {

    @org.spongepowered.asm.mixin.injection.Inject(
        method = "clipShell",
        at = @org.spongepowered.asm.mixin.injection.At("RETURN"),
        cancellable = true,
        require = 0
    )
    private void ip_keepSide(
        net.minecraft.world.phys.Vec3 start,
        net.minecraft.world.phys.Vec3 end,
        org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Optional<?>> cir
    ) {
        Optional<?> hit = cir.getReturnValue();
        Optional<?> gated =
            velretix.imm_ptl.core.compat.sable_straddle.IPStraddleShields.keepSide(this, hit);
        // Reference comparison: the return value is replaced only when keepSide hands back a
        // different object. An equal but distinct Optional still counts as a change.
        if (gated != hit) {
            cir.setReturnValue(gated);
        }
    }
}
