package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsServerHandler;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsStopControllingPacket;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.createmod.catnip.data.WorldAttached;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.IPMcHelper;
import velretix.imm_ptl.core.compat.mixin_create.IPCarriageAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPControlsContextAccessor;
import velretix.imm_ptl.core.portal.Portal;

/**
 * Keeps the controlling context of Create's train controls ({@link ControlsServerHandler#receivedInputs}) on the
 * copy of the carriage that should get the inputs, when the carriage has copies in several dimensions.
 * The client side is in {@link IPCreateTrainControlsClient}.
 */
public final class IPCreateTrainControls {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private static final String TAG = "[IPTrainControls] ";
    
    private IPCreateTrainControls() {
    }
    
    /**
     * Moves each controlling context of the level onto the best copy of its carriage for the driver,
     * and into the inputs of the driver's level when the driver is in another dimension.
     */
    public static void beforeTick(LevelAccessor levelAccessor) {
        if (!(levelAccessor instanceof ServerLevel level)) {
            return;
        }
        
        Map<UUID, ?> contexts = contexts(level);
        if (contexts.isEmpty()) {
            return;
        }
        // The iterator is used so the entry can be removed from this level's inputs while they are
        // walked; removing through the map itself would break the loop.
        for (var iterator = contexts.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            IPControlsContextAccessor context = (IPControlsContextAccessor) entry.getValue();
            if (context.ip_getEntity() instanceof CarriageContraptionEntity entity) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player == null) {
                    // The player is offline, the context is left as it is
                    continue;
                }
                CarriageContraptionEntity copy = bestCopy(entity, player);
                // With a null copy the context stays where it is; the same copy in the player's
                // own level means there is nothing to move.
                if (copy == null || copy == entity && player.level() == level) {
                    // No usable copy, or the context is already on the right copy in the player's level
                    continue;
                }
                if (player.level() != level) {
                    // The player is in another dimension: move the context into the inputs of that level,
                    // unless that level already holds a context on the same copy
                    iterator.remove();
                    Map<UUID, Object> destContexts = contexts((ServerLevel) player.level());
                    Object inDestination = destContexts.get(entry.getKey());
                    // An existing context in the destination is replaced only when it points at a
                    // different copy, so a context already on this copy is kept.
                    if (inDestination == null
                        || ((IPControlsContextAccessor) inDestination).ip_getEntity() != copy
                    ) {
                        destContexts.put(entry.getKey(), context);
                    }
                }
                // The entity is set even when the context stays in this level, so a player in the
                // same level moves to the copy found by bestCopy.
                context.ip_setEntity(copy);
                moveControllingPlayer(entity, copy, entry.getKey());
                LOGGER.info(
                    TAG + "{} keeps the controls of carriage {}: entity {} in {}{} -> {} in {} (player in {})",
                    player.getScoreboardName(), carriageId(entity), entity.getId(),
                    entity.level().dimension().location(), entity.isRemoved() ? ", removed" : "",
                    copy.getId(), copy.level().dimension().location(),
                    player.level().dimension().location()
                );
            }
        }
    }
    
    /**
     * When a carriage copy with a driver is removed on the server, the driver is moved onto another live copy
     * of the carriage, preferring the one in the driver's level.
     * 
     * @return whether Create should stop the controlling of the carriage
     */
    public static boolean stopsDriverOnRemoval(AbstractContraptionEntity self) {
        // Client copies and entities that are not carriages keep Create's own behaviour of
        // stopping the driver.
        if (!(self instanceof CarriageContraptionEntity entity) || self.level().isClientSide()) {
            return true;
        }
        Optional<UUID> driver = entity.getControllingPlayer();
        if (driver.isEmpty()) {
            return true;
        }
        ServerPlayer player = ((ServerLevel) self.level()).getServer().getPlayerList().getPlayer(driver.get());
        // An offline driver gives no preferred level, so any other live copy is taken.
        CarriageContraptionEntity copy = otherLiveCopy(entity, player == null ? null : player.level());
        if (copy == null) {
            return true;
        }
        moveControllingPlayer(entity, copy, driver.get());
        LOGGER.info(
            TAG + "carriage {}: copy {} in {} removed, its driver {} stays on copy {} in {}",
            carriageId(entity), entity.getId(), entity.level().dimension().location(),
            player == null ? driver.get() : player.getScoreboardName(),
            copy.getId(), copy.level().dimension().location()
        );
        // False tells Create to keep the controlling, since it now lives on the other copy.
        return false;
    }
    
    /**
     * Whether the player can reach the controls at the local position through a nearby portal
     * leading into the dimension of the contraption.
     */
    public static boolean canReach(AbstractContraptionEntity entity, Player player, Vec3 localPos, double distance) {
        // The area is the one block holding the controls, in world coordinates of the
        // contraption's level.
        AABB area = new AABB(BlockPos.containing(entity.toGlobalVector(localPos, 0.0F)));
        double r = player.blockInteractionRange() + distance;
        Vec3 eyePos = player.getEyePosition();
        for (Portal portal : IPMcHelper.getNearbyPortalList(
            player.level(), eyePos, r,
            p -> p.getDestDim().equals(entity.level().dimension())
                && p.isTeleportable()
        )) {
            // The controls are mapped back through the portal to where they appear on the player's
            // side, and only the box is moved, keeping its size.
            Vec3 centerInTargetWorld = portal.inverseTransformPoint(area.getCenter());
            AABB movedArea = area.move(centerInTargetWorld.subtract(area.getCenter()));
            // Squared distances are compared, so the range r is squared too.
            if (movedArea.distanceToSqr(eyePos) < r * r) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Looks up a carriage contraption entity with the id in the levels other than the player's.
     * 
     * @return the contraption entity in another dimension, or null when there is none
     */
    @Nullable
    public static Entity findControlledEntity(ServerPlayer player, int id) {
        for (ServerLevel level : player.serverLevel().getServer().getAllLevels()) {
            // The player's own level is skipped; this lookup only finds entities in other
            // dimensions.
            if (level != player.level()) {
                Entity entity = level.getEntity(id);
                if (entity instanceof CarriageContraptionEntity carriage) {
                    return carriage;
                }
            }
        }
        return null;
    }
    
    /**
     * Sends the stop packet to a driver who is not in the level of the carriage, and logs the stop.
     */
    public static void onStop(CarriageContraptionEntity entity, BlockPos controlsPos) {
        Optional<UUID> driver = entity.getControllingPlayer();
        if (driver.isEmpty() || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(driver.get());
        // A player found by the level itself is in the carriage's level and is told by Create, so
        // the packet is sent only to a driver elsewhere.
        boolean told = level.getPlayerByUUID(driver.get()) != null;
        // The distance to the controls is only meaningful when the player is in the carriage's
        // level.
        String where = player == null ? "offline" : player.level().dimension().location() + (player.level() == level
            ? ", " + String.format(
                "%.2f",
                entity.toGlobalVector(Vec3.atCenterOf(controlsPos), 1).distanceTo(player.getEyePosition())
            ) + " from the controls"
            : "");
        if (player != null && !told) {
            CatnipServices.NETWORK.sendToClient(player, ControlsStopControllingPacket.INSTANCE);
        }
        LOGGER.info(
            TAG + "carriage {} (entity {} in {}{}) stops being controlled by {} ({}){}: {}",
            carriageId(entity), entity.getId(),
            level.dimension().location(), entity.isRemoved() ? ", removed" : "",
            player == null ? driver.get() : player.getScoreboardName(),
            where,
            player == null ? "" : ", client told",
            caller()
        );
    }
    
    /**
     * The copy of the carriage the controlling should be on: the contraption entity the driver rides, then the copy
     * in the dimension of the driver, then a usable copy in another dimension.
     */
    @Nullable
    public static CarriageContraptionEntity bestCopy(CarriageContraptionEntity entity, Player player) {
        Entity vehicle = player.getVehicle();
        // Riding a live copy of the same carriage wins over any other choice, whatever level it is
        // in.
        if (vehicle instanceof CarriageContraptionEntity vehicleEntity
            && !vehicleEntity.isRemoved()
            && vehicleEntity.getCarriage() != null
            && vehicleEntity.getCarriage() == entity.getCarriage()
        ) {
            return vehicleEntity;
        }
        
        if (!entity.isRemoved() && entity.level() == player.level()) {
            return entity;
        }
        CarriageContraptionEntity own = copyIn(entity, player);
        if (own != null) {
            return own;
        }
        // No copy in the player's level: keep the entity unless it is removed, then fall back to another live copy
        return entity.isRemoved() ? otherLiveCopy(entity, null) : entity;
    }
    
    /**
     * The closest live copy of the carriage in the player's level, or null when there is none or
     * the entity has no carriage.
     */
    @Nullable
    private static CarriageContraptionEntity copyIn(CarriageContraptionEntity entity, Player player) {
        Carriage carriage = entity.getCarriage();
        if (carriage == null) {
            return null;
        }
        CarriageContraptionEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Carriage.DimensionalCarriageEntity dimensional : ((IPCarriageAccessor) carriage).ip_getEntities().values()) {
            CarriageContraptionEntity other = dimensional == null
                ? null : dimensional.entity.get();
            // Copies may be missing, unloaded or removed; only live ones in the player's level are
            // candidates.
            if (other == null || other.isRemoved() || other.level() != player.level()) {
                continue;
            }
            double distance = other.distanceToSqr(player);
            if (distance < bestDistance) {
                best = other;
                bestDistance = distance;
            }
        }
        return best;
    }
    
    /**
     * Any live copy other than the entity, returning at once on one in the preferred level;
     * otherwise the last one found, or null.
     */
    @Nullable
    private static CarriageContraptionEntity otherLiveCopy(
        CarriageContraptionEntity entity,
        @Nullable Level preferredDimension
    ) {
        Carriage carriage = entity.getCarriage();
        if (carriage == null) {
            return null;
        }
        CarriageContraptionEntity found = null;
        for (Carriage.DimensionalCarriageEntity dimensional : ((IPCarriageAccessor) carriage).ip_getEntities().values()) {
            CarriageContraptionEntity other = dimensional == null
                ? null : dimensional.entity.get();
            if (other == null || other == entity || other.isRemoved()) {
                continue;
            }
            if (other.level() == preferredDimension) {
                return other;
            }
            found = other;
        }
        return found;
    }
    
    /**
     * Moves the controlling player onto the new copy, clearing it on the old copy only when it is the same driver.
     */
    private static void moveControllingPlayer(
        CarriageContraptionEntity from, CarriageContraptionEntity to, UUID driver
    ) {
        // The old copy is cleared only when it is still held by this driver, so another player's
        // control is never taken away.
        if (from != to && from.getControllingPlayer().filter(driver::equals).isPresent()) {
            from.setControllingPlayer(null);
        }
        to.setControllingPlayer(driver);
    }
    
    static String caller() {
        // Returns a short call chain, at most six frames joined by " < ", for the logs.
        return Arrays.stream(Thread.currentThread().getStackTrace())
            .skip(3) // Thread.getStackTrace, caller() and the method asking for its caller
            .map(frame -> {
                String className = frame.getClassName();
                return className.substring(className.lastIndexOf('.') + 1) + '.' + frame.getMethodName();
            })
            .filter(s -> !s.contains("handler$") && !s.contains("$$")) // mixin handlers and generated frames
            .limit(6)
            .collect(Collectors.joining(" < "));
    }
    
    static String carriageId(CarriageContraptionEntity entity) {
        Carriage carriage = entity.getCarriage();
        // A carriage of "?" stands for an entity with no carriage.
        return carriage == null ? "?" : carriage.train.name.getString() + '#' + carriage.id;
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<UUID, Object> contexts(ServerLevel level) {
        WorldAttached<?> inputs = ControlsServerHandler.receivedInputs;
        // The raw cast exposes Create's per level inputs as a writable map; values are Create's
        // context objects.
        return (Map) inputs.get(level);
    }
}
