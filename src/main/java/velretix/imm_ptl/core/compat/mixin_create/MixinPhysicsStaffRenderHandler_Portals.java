/*
 * Adjusts how the client renders the physics staff across portals. During updateHoverPos, the
 * hover raycast goes through hoverPick, and the ship-containment lookup goes through hoverShip.
 * After updateHoverPos, the hover box is cleared when hidesHoverBox says so for the client level.
 * Lock rendering uses the level the client currently renders, and it treats any sub-level that
 * hidesLockIcon rejects as absent.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortalsClient;

@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffRenderHandler", remap = false)
public class MixinPhysicsStaffRenderHandler_Portals {
    /**
     * This is the target class's own static field, so setting it to null here changes what the
     * staff renderer draws.
     */
    @Shadow
    private static BlockPos hoverBlockPos;

    @WrapOperation(
        method = "updateHoverPos",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;pick(DFZ)Lnet/minecraft/world/phys/HitResult;"),
        require = 0
    )
    private static HitResult ip_hoverPick(
        LocalPlayer player, double range, float pt, boolean fluids,
        Operation<HitResult> original
    ) {
        // The pick range reaches only the original pick inside the callback; hoverPick itself
        // receives just the player and the partial tick.
        return IPPhysicsStaffPortalsClient.hoverPick(player, pt, () -> original.call(player, range, pt, fluids));
    }

    @WrapOperation(
        method = "updateHoverPos",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getContaining(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/Position;)Ldev/ryanhcode/sable/sublevel/SubLevel;"),
        require = 0
    )
    private static SubLevel ip_hoverShip(
        ActiveSableCompanion helper, Level level, Position position,
        Operation<SubLevel> original
    ) {
        // The original containment lookup always runs first, and hoverShip receives its result,
        // possibly null, with the level and returns the ship used.
        return IPPhysicsStaffPortalsClient.hoverShip(level, original.call(helper, level, position));
    }

    /**
     * Placed at RETURN so that it runs after the method body has set hoverBlockPos.
     */
    @Inject(method = "updateHoverPos", at = @At("RETURN"), require = 0)
    private static void ip_hideAcross(Minecraft mc, LocalPlayer localPlayer, CallbackInfo ci) {
        // mc.level is passed as it stands, which may be null when no level is loaded.
        if (IPPhysicsStaffPortalsClient.hidesHoverBox(mc.level)) {
            // Clear the hover box so it is not drawn.
            hoverBlockPos = null;
        }
    }

    // Draw the locks against the client's currently rendered level, falling back to the original level.
    @ModifyArg(
        method = "renderSelectionBox",
        at = @At(value = "INVOKE", target = "Ldev/simulated_team/simulated/content/physics_staff/PhysicsStaffRenderHandler;renderAllLocks(Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;Lfoundry/veil/api/client/render/MatrixStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;)V"),
        index = 2,
        require = 0
    )
    private static Level ip_renderedLevel(Level level) {
        // index = 2 targets the third argument of renderAllLocks, its Level parameter; the
        // original level is kept only when the client has no level.
        Level rendered = Minecraft.getInstance().level;
        return rendered != null ? rendered : level;
    }

    @WrapOperation(
        method = "renderAllLocks",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/api/sublevel/SubLevelContainer;getSubLevel(Ljava/util/UUID;)Ldev/ryanhcode/sable/sublevel/SubLevel;"),
        require = 0
    )
    private static SubLevel ip_lockShown(
        SubLevelContainer container, java.util.UUID id, Operation<SubLevel> original
    ) {
        SubLevel sub = original.call(container, id);
        // A null result makes renderAllLocks treat the lock's sub-level as missing, so its icon is
        // skipped; the hide check runs only when a sub-level was found.
        return sub != null && IPPhysicsStaffPortalsClient.hidesLockIcon(sub) ? null : sub;
    }
}
