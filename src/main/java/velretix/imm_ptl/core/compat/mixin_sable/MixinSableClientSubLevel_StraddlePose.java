/*
 * Lets straddle rendering and the handoff latch take over a Sable client sub-level's pose and
 * timeline. Both renderPose overloads first return a projected pose while IPStraddleRender is
 * projecting. Failing that, they fall back to the latch's followed pose, and Sable's own pose code
 * runs only when both give null. The tick hook routes the snapshot interpolator's pointer through
 * the latch, and ip_invalidateRenderPose lets outside code reset the cached partial tick.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPClientSubLevelExt;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleHandoffLatch;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

@Mixin(value = ClientSubLevel.class, remap = false)
public class MixinSableClientSubLevel_StraddlePose implements IPClientSubLevelExt {
    @Shadow
    private float lastRenderPosePartialTick;

    @Override
    public void ip_invalidateRenderPose() {
        // -1 lies outside the 0 to 1 range that partial ticks take, so it cannot equal the partial
        // tick of a later frame.
        this.lastRenderPosePartialTick = -1.0F;
    }

    @ModifyArg(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/network/client/SubLevelSnapshotInterpolator;tick(D)V"
        ),
        require = 0
    )
    private double ip_handoffTimeline(double renderPointerPosition) {
        // The value returned here replaces the pointer passed to the interpolator's tick.
        return IPStraddleHandoffLatch.adjustPointer((ClientSubLevel) (Object) this, renderPointerPosition);
    }

    @Inject(method = "renderPose()Ldev/ryanhcode/sable/companion/math/Pose3dc;", at = @At("HEAD"), cancellable = true, require = 0)
    private void ip_projectedPose(CallbackInfoReturnable<Pose3dc> cir) {
        if (IPStraddleRender.isProjecting()) {
            Pose3dc projected = IPStraddleRender.overridePose((ClientSubLevel) (Object) this);

            if (projected != null) {
                cir.setReturnValue(projected);
                return;
            }
        }

        // The no-argument overload has no partial tick of its own, so it reads the current frame's
        // value from the game timer and passes true to the latch; the float overload passes false.
        Pose3dc handoff = IPStraddleHandoffLatch.followedPose(
            (ClientSubLevel) (Object) this,
            Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true),
            true
        );

        if (handoff != null) {
            cir.setReturnValue(handoff);
        }
    }

    @Inject(method = "renderPose(F)Ldev/ryanhcode/sable/companion/math/Pose3dc;", at = @At("HEAD"), cancellable = true, require = 0)
    private void ip_projectedPoseAt(float partialTicks, CallbackInfoReturnable<Pose3dc> cir) {
        if (IPStraddleRender.isProjecting()) {
            Pose3dc projected = IPStraddleRender.overridePose((ClientSubLevel) (Object) this);

            if (projected != null) {
                cir.setReturnValue(projected);
                return;
            }
        }

        Pose3dc handoff = IPStraddleHandoffLatch.followedPose(
            (ClientSubLevel) (Object) this,
            partialTicks,
            false
        );

        if (handoff != null) {
            cir.setReturnValue(handoff);
        }
    }
}
