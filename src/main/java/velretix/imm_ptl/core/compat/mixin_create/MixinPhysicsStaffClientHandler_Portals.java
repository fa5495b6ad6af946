/*
 * Routes Simulated's physics-staff client handler through IPPhysicsStaffPortalsClient at its pick,
 * grab, tick, beam and particle calls. Most wrappers let the original call run, hand its result to
 * the helper and use the helper's return instead. In onItemUsed the pick and the ship lookup are
 * wrapped, and afterItemUsed runs at every return; tick hands over the handler at its head. Every
 * injector has require = 0, so a missing target drops that hook without failing the load.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler.ClientDragSession;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortalsClient;

/**
 * Joins the staff's client handler to ships seen through portals: the pick and grab, the drag as
 * the ship moves through portals, the beams and the grab particles.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler", remap = false)
public class MixinPhysicsStaffClientHandler_Portals {
    /** The lambda that onRender hands to beams.forEach, whatever number the compiler gave it. */
    private static final String BEAM_LAMBDA = "name=/^lambda\\$onRender\\$/";

    /**
     * Shadow of the handler's own session field. It holds whatever startDraggingSubLevel stored
     * and is read only in ip_dragStarted.
     */
    @Shadow
    private ClientDragSession dragSession;

    @WrapOperation(
        method = "onItemUsed",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;pick(DFZ)Lnet/minecraft/world/phys/HitResult;"),
        require = 0
    )
    private static HitResult ip_pick(
        LocalPlayer player, double range, float pt, boolean fluids, Operation<HitResult> original
    ) {
        // The original pick always runs first, so pick sees the vanilla hit result and may replace
        // it, but the ray cast itself is never skipped.
        return IPPhysicsStaffPortalsClient.pick(player, original.call(player, range, pt, fluids));
    }

    @WrapOperation(
        method = "onItemUsed",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getContainingClient(Lnet/minecraft/core/Position;)Ldev/ryanhcode/sable/sublevel/ClientSubLevel;"),
        require = 0
    )
    private static ClientSubLevel ip_pickedShip(
        ActiveSableCompanion helper, Position hit, Operation<ClientSubLevel> original
    ) {
        // Sable's lookup of the ship containing the hit point runs unchanged, and whatever ship
        // pickedShip returns is the one onItemUsed goes on with.
        return IPPhysicsStaffPortalsClient.pickedShip(original.call(helper, hit));
    }

    @Inject(method = "onItemUsed", at = @At("RETURN"), require = 0)
    private static void ip_afterItemUsed(CallbackInfo ci) {
        IPPhysicsStaffPortalsClient.afterItemUsed();
    }

    /** Runs once startDraggingSubLevel has set dragSession, and sends the grab. */
    @Inject(method = "startDraggingSubLevel", at = @At("TAIL"), require = 0)
    private void ip_dragStarted(
        SubLevel subLevel, BlockPos pos, LocalPlayer player, InteractionHand hand, CallbackInfo ci
    ) {
        IPPhysicsStaffPortalsClient.onDragStarted(dragSession, subLevel, player);
    }

    /** Swaps a ship that has moved through a portal into the session before the tick uses it. */
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void ip_tick(CallbackInfo ci) {
        // The double cast through Object compiles because the mixin class is unrelated to the
        // target; at run time this is the handler itself.
        IPPhysicsStaffPortalsClient.tick((PhysicsStaffClientHandler) (Object) this);
    }

    @WrapOperation(
        method = "tick",
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/sublevel/SubLevel;isRemoved()Z"),
        require = 0
    )
    private static boolean ip_dragLost(SubLevel ship, Operation<Boolean> original) {
        // This applies to each isRemoved call in tick. The real flag is computed first, and
        // isDragLost's answer replaces it, so the tick can treat a ship as gone or present
        // regardless of that flag.
        return IPPhysicsStaffPortalsClient.isDragLost(ship, original.call(ship));
    }

    @WrapOperation(
        method = BEAM_LAMBDA,
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getPlayerByUUID(Ljava/util/UUID;)Lnet/minecraft/world/entity/player/Player;"),
        require = 0
    )
    private static Player ip_beamPlayer(ClientLevel level, UUID owner, Operation<Player> original) {
        // getPlayerByUUID gives null when the owner is not in this client level; beamPlayer
        // receives that result together with the owner's UUID, and its return replaces it.
        return IPPhysicsStaffPortalsClient.beamPlayer(owner, original.call(level, owner));
    }

    @WrapOperation(
        method = BEAM_LAMBDA,
        at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/ActiveSableCompanion;getContainingClient(Lnet/minecraft/core/Position;)Ldev/ryanhcode/sable/sublevel/ClientSubLevel;"),
        require = 0
    )
    private static ClientSubLevel ip_beamShip(
        ActiveSableCompanion helper, Position end, Operation<ClientSubLevel> original,
        @Local(argsOnly = true) UUID owner
    ) {
        // @Local(argsOnly = true) takes the lambda's UUID parameter by type, so the lambda must
        // have a single UUID argument; beamShip gets the same owner as beamSegment.
        return IPPhysicsStaffPortalsClient.beamShip(owner, original.call(helper, end));
    }

    /** The beam is drawn between the points beamSegment gives, and not at all when it gives none. */
    @WrapOperation(
        method = BEAM_LAMBDA,
        at = @At(value = "INVOKE", target = "Ldev/simulated_team/simulated/content/physics_staff/PhysicsStaffClientHandler$PhysicsBeam;render(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/Camera;F)V"),
        require = 0
    )
    private static void ip_beamSegment(
        @Coerce Object beam, Vec3 start, Vec3 end, PoseStack poseStack, MultiBufferSource buffer,
        Camera camera, float partialTick, Operation<Void> original,
        @Local(argsOnly = true) UUID owner
    ) {
        // The beam's two ends are mapped together for this owner; index 0 of the returned array
        // becomes the start and index 1 the end.
        Vec3[] segment = IPPhysicsStaffPortalsClient.beamSegment(owner, start, end);
        if (segment != null) {
            // Only the two points are replaced; the pose stack, buffers, camera and partial tick
            // pass through as given.
            original.call(beam, segment[0], segment[1], poseStack, buffer, camera, partialTick);
        }
    }

    @WrapOperation(
        method = "spawnParticles",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"),
        require = 0
    )
    private static void ip_particlePos(
        Level level, ParticleOptions particle, double x, double y, double z,
        double dx, double dy, double dz, Operation<Void> original,
        @Local(argsOnly = true) SubLevel subLevel
    ) {
        // Only the spawn point is mapped through particlePos for the captured subLevel argument;
        // the velocity dx, dy, dz is passed on unchanged, so it is not turned with the point.
        Vec3 pos = IPPhysicsStaffPortalsClient.particlePos(subLevel, level, new Vec3(x, y, z));
        original.call(level, particle, pos.x, pos.y, pos.z, dx, dy, dz);
    }
}
