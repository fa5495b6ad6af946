package velretix.imm_ptl.core.compat.mixin_create;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateClientCarriageDriver;
import velretix.imm_ptl.core.teleportation.ClientTeleportationManager;
import velretix.imm_ptl.core.teleportation.TeleportationUtil;

/**
 * Keeps the client-side imm_ptl teleport logic from acting on a player riding a
 * Create train carriage.
 *
 * <p>{@code require = 0, expect = 0} keeps the mixin inert if either target
 * method is missing.
 */
@Mixin(value = ClientTeleportationManager.class, remap = false)
public class MixinIPClientTrainRiderTeleport {
    
    /**
     * Static state is shared across all calls, since the injected methods are static and there is
     * only one local player.
     */
    @Unique
    private static final Logger ip_LOGGER = LogUtils.getLogger();
    
    // Game time of the last tick the player was seen on a carriage.
    // Long.MIN_VALUE = "never on a carriage".
    @Unique
    private static long ip_lastRodeTrainTick = Long.MIN_VALUE;
    // How many ticks to keep suppressing IP teleports after leaving a train.
    @Unique
    private static final long ip_TRAIN_CROSS_WINDOW = 20;
    /**
     * Remembers which ride the debug line was already logged for, so the window is reported once
     * per ride rather than once per tick.
     */
    @Unique
    private static long ip_loggedWindowTick = Long.MIN_VALUE;
    
    /**
     * Dismounts the player from a carriage before a forced teleport into a
     * different dimension, and starts the suppression window.
     */
    @Inject(
        method = "forceTeleportPlayer(Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/phys/Vec3;)V",
        at = @At("HEAD"),
        require = 0,
        expect = 0
    )
    private static void ip_dismountCarriageBeforeForcedTeleport(
        ResourceKey<Level> toDimension,
        Vec3 destination,
        CallbackInfo ci
    ) {
        // The client player is absent before a world is joined, and there is then nothing to
        // dismount.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        if (!(player.getVehicle() instanceof CarriageContraptionEntity train)) return;
        // A teleport within the same dimension keeps the carriage ride, so only dimension changes
        // dismount.
        if (player.level().dimension() == toDimension) return;
        ip_LOGGER.debug(
            "[IPTrainRider] client: dismounting carriage {} before forced teleport to {}",
            train.getId(), toDimension.location()
        );
        // The window is stamped right after dismounting so the tryTeleport check that follows sees
        // a fresh departure.
        player.stopRiding();
        ip_lastRodeTrainTick = player.level().getGameTime();
    }
    
    /**
     * Skips {@code tryTeleport} while the player rides a carriage, and for a short
     * window of game ticks after leaving one.
     */
    @Inject(
        method = "tryTeleport",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        expect = 0
    )
    private static void ip_skipTrainRiders(
        float partialTicks,
        CallbackInfoReturnable<TeleportationUtil.Teleportation> cir
    ) {
        // Called on every tryTeleport, so register must tolerate being called again.
        IPCreateClientCarriageDriver.register();
        var player = Minecraft.getInstance().player;
        if (player == null || player.level() == null) return;
        long now = player.level().getGameTime();
        var vehicle = player.getVehicle();
        // Cancel the teleport when:
        // (a) riding right now, OR
        // (b) within a short game-tick window after stopping
        if (vehicle instanceof CarriageContraptionEntity) {
            // Refreshing the stamp every tick while riding makes the window count from the last
            // tick on the train rather than from boarding.
            ip_lastRodeTrainTick = now;
            cir.setReturnValue(null);
            return;
        }
        // With the MIN_VALUE sentinel this subtraction overflows to a negative number, which the
        // >= 0 test rejects. A game time that went backwards after a dimension change is rejected
        // the same way. Example: left at tick 1000, suppressed through tick 1020, allowed at 1021.
        long ticksSinceLeaving = now - ip_lastRodeTrainTick;
        if (ticksSinceLeaving >= 0 && ticksSinceLeaving <= ip_TRAIN_CROSS_WINDOW) {
            if (ip_loggedWindowTick != ip_lastRodeTrainTick) {
                ip_loggedWindowTick = ip_lastRodeTrainTick;
                ip_LOGGER.debug(
                    "[IPTrainRider] client: suppressing IP teleport for {} ticks after leaving a train",
                    ip_TRAIN_CROSS_WINDOW
                );
            }
            // A null Teleportation result stands for "no teleport this tick".
            cir.setReturnValue(null);
        }
    }
    
}
