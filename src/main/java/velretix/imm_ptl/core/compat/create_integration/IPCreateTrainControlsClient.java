package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.foundation.utility.ControlsUtil;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Client side of {@link IPCreateTrainControls}: keeps the carriage controlled by Create on the copy living in the
 * dimension of the local player, holds the controls for a while when there is no live copy, and logs why the
 * controlling stops.
 */
public final class IPCreateTrainControlsClient {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private static final String TAG = "[IPTrainControls] ";
    
    /**
     * How many ticks the controls are held while the carriage has no live copy.
     */
    private static final int GRACE_TICKS = 100;
    
    private static int waitingTicks;
    
    /**
     * The cause logged by {@link #onStop} when the controls were let stop in this tick.
     */
    @Nullable
    private static String letStopReason;
    
    private IPCreateTrainControlsClient() {
    }
    
    public enum Action {
        CONTINUE, SKIP
    }
    
    /**
     * Switches the controlled entity to the best copy of the carriage for the local player, and holds the controls
     * (releasing the control keys and skipping the tick) while there is no such copy yet.
     */
    public static Action beforeTick(@Nullable AbstractContraptionEntity controlled, Consumer<CarriageContraptionEntity> replace) {
        // The reason is only valid within a tick, so it is cleared before anything else.
        letStopReason = null;
        
        // No carriage or no player resets the wait, so a later hold starts a full grace period.
        if (!(controlled instanceof CarriageContraptionEntity entity) || Minecraft.getInstance().player == null) {
            waitingTicks = 0;
            return Action.CONTINUE;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        CarriageContraptionEntity copy = IPCreateTrainControls.bestCopy(entity, player);
        // The controlled entity is already the best copy, nothing changes.
        if (copy == entity) {
            waitingTicks = 0;
            return Action.CONTINUE;
        }
        if (copy != null) {
            String carriageId = IPCreateTrainControls.carriageId(entity);
            LOGGER.info(
                TAG + "client: controls follow carriage {} to its copy {} in {} (from entity {} in {}{}; " +
                    "player in {})",
                carriageId, copy.getId(), copy.level().dimension().location(),
                entity.getId(), entity.level().dimension().location(), entity.isRemoved() ? ", removed" : "",
                player.level().dimension().location()
            );
            waitingTicks = 0;
            replace.accept(copy);
            return Action.CONTINUE;
        }
        // There is no live copy of the carriage: let the controls stop if the train is gone
        if (!trainExists(entity)) {
            letStopReason = "the train no longer exists";
            waitingTicks = 0;
            return Action.CONTINUE;
        }
        
        // Only the first tick of a wait is logged, not every held tick.
        if (waitingTicks == 0) {
            LOGGER.info(
                TAG + "client: carriage {} has no live copy (controlled entity {} in {} removed; player in {}), " +
                    "waiting",
                IPCreateTrainControls.carriageId(entity), entity.getId(), entity.level().dimension().location(),
                player.level().dimension().location()
            );
        }
        // With GRACE_TICKS 100 the controls are held for ticks 1 to 100 and let stop on tick 101.
        if (++waitingTicks > GRACE_TICKS) {
            letStopReason = "no live copy of the carriage after " + GRACE_TICKS + " ticks";
            waitingTicks = 0;
            return Action.CONTINUE;
        }
        
        // Hold: release the control keys and skip the tick while waiting for a copy
        for (KeyMapping key : ControlsUtil.getControls()) {
            // Keys are released so that no input is sent while the controls are held.
            key.setDown(false);
        }
        return Action.SKIP;
    }
    
    /**
     * Logs the stop of the controlling of a carriage with its cause.
     */
    public static void onStop(@Nullable AbstractContraptionEntity controlled, @Nullable BlockPos lastControls) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (!(controlled instanceof CarriageContraptionEntity carriage) || player == null) {
            return;
        }
        // A stop without a reason set in this tick is logged with the call chain instead.
        String cause = letStopReason != null ? letStopReason : IPCreateTrainControls.caller();
        letStopReason = null;
        // A distance of -1 means the last controls position is unknown.
        double distance = lastControls == null
            ? -1 : carriage.toGlobalVector(Vec3.atCenterOf(lastControls), 1).distanceTo(player.getEyePosition());
        LOGGER.info(
            TAG + "client: Create stops controlling carriage {} (entity {} in {}{}; player in {}, {} from the " +
                "controls): {}",
            IPCreateTrainControls.carriageId(carriage), carriage.getId(),
            carriage.level().dimension().location(), carriage.isRemoved() ? ", removed" : "",
            player.level().dimension().location(), String.format("%.2f", distance), cause
        );
    }
    
    private static boolean trainExists(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        return carriage != null
            && Create.RAILWAYS.sided(entity.level()).trains.containsKey(carriage.train.id);
    }
}
