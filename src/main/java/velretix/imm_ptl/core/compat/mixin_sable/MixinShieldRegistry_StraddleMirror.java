package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleShields;

/**
 * After Shield Generators updates a shield, runs {@code IPStraddleShields.afterUpdate}: the shield of a ship straddling
 * a portal is mirrored through it, and the keep planes that {@link MixinShieldInstance_StraddleSide} reads are set.
 */
@Mixin(targets = "com.anton.shieldgenerators.ShieldRegistry", remap = false)
public class MixinShieldRegistry_StraddleMirror {

    /**
     * TAIL runs after the registry has finished its update, so afterUpdate sees the new shield.
     * The parameter list must match update exactly; tick is taken but not passed on.
     */
    @Inject(method = "update", at = @At("TAIL"), require = 0)
    private static void ip_afterUpdate(ServerLevel level, BlockPos generatorPos, AABB bounds, AABB renderBounds,
                                       List<?> panels, List<?> triangles, Pose3dc pose, long tick, double strength,
                                       CallbackInfo ci) {
        IPStraddleShields.afterUpdate(level, generatorPos, bounds, renderBounds, panels, triangles, pose, strength);
    }
}
