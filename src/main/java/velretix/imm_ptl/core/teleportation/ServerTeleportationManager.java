package velretix.imm_ptl.core.teleportation;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffHooks;
import velretix.imm_ptl.core.ducks.IEEntity;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

/**
 * Moves entities between places and levels on the server. Regular entities that cross a portal from its front are
 * teleported by the portal's server tick; a player is teleported when its client reports the crossing
 * ({@link #onPlayerTeleportedInClient}), after {@link #validatePlayerTeleportationAndGetReason} has let it.
 * <p>
 * Moving into another level: a player stays the same object and moves seamlessly ({@link #teleportPlayer}); any
 * other entity is copied into the new level and the old one is removed with {@link Entity.RemovalReason#CHANGED_DIMENSION}.
 */
public class ServerTeleportationManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A weak map, so a server that is no longer referenced elsewhere drops its manager.
     */
    private static final Map<MinecraftServer, ServerTeleportationManager> INSTANCES = new WeakHashMap<>();
    
    /** How far the position a client reports may be from where the server has the player. */
    private static final double MAX_POSITION_MISMATCH = 32;
    /** How far from the portal a reported crossing may start. */
    private static final double MAX_DISTANCE_TO_PORTAL = 16;
    
    private final MinecraftServer server;
    
    private ServerTeleportationManager(MinecraftServer server) {
        this.server = server;
    }
    
    public static synchronized ServerTeleportationManager of(MinecraftServer server) {
        // Stopped servers other than the one asked for are dropped now rather than at garbage
        // collection. The method is synchronized because WeakHashMap is not thread-safe.
        INSTANCES.keySet().removeIf(s -> s != server && !s.isRunning());
        return INSTANCES.computeIfAbsent(server, ServerTeleportationManager::new);
    }
    
    // ---- crossing portals -------------------------------------------------------------
    
    /**
     * Teleports the entities whose last move went through the portal from its front (players excepted: their
     * clients report their crossings). Passengers go with their vehicle.
     */
    public void teleportEntitiesCrossing(Portal portal) {
        // Only entities whose box is within 4 blocks of the portal's box are tested. Players are
        // left to their clients, and passengers are skipped because they travel with their
        // vehicle.
        List<Entity> candidates = McHelper.findEntitiesByBox(
            Entity.class, portal.level(), portal.getBoundingBox().inflate(4), 0,
            e -> !(e instanceof ServerPlayer) && !e.isPassenger() && portal.canTeleportEntity(e)
        );
        for (Entity entity : candidates) {
            // An earlier teleport in this loop may already have removed this entity or moved it to
            // another level, e.g. as a passenger.
            if (entity.isRemoved() || entity.level() != portal.level()) {
                continue;
            }
            Vec3 last = TeleportationUtil.getLastTickCenter(entity);
            Vec3 now = entity.getBoundingBox().getCenter();
            if (TeleportationUtil.getTeleportation(portal, last, now) != null) {
                teleportThroughPortal(entity, portal);
            }
        }
    }
    
    /** Carries the entity (and its passengers) through the portal: position, motion and look are transformed. */
    public @Nullable Entity teleportThroughPortal(Entity entity, Portal portal) {
        ResourceKey<Level> destDim = portal.getDestDim();
        if (destDim == null || server.getLevel(destDim) == null) {
            return null;
        }
        // Position, motion and look are all read before the move, which changes them.
        Vec3 newPos = portal.transformPoint(entity.position());
        Vec3 newMotion = portal.transformLocalVec(entity.getDeltaMovement());
        float[] look = TeleportationUtil.transformRotation(portal, entity.getYRot(), entity.getXRot());
        // A vehicle brings its passengers along; an entity without passengers is moved alone.
        Entity moved = entity.getPassengers().isEmpty()
            ? teleportRegularEntityTo(entity, destDim, newPos)
            : teleportVehicleAcrossDimensions(entity, destDim, newPos);
        if (moved != null) {
            // These are set on what arrived, which in another level is the copy, not the entity
            // passed in.
            moved.setDeltaMovement(newMotion);
            moved.setYRot(look[0]);
            moved.setXRot(look[1]);
            LOGGER.debug("Teleported {} through {}", moved, portal);
        }
        return moved;
    }
    
    // ---- players ----------------------------------------------------------------------
    
    /**
     * A client reports that its player went through the portal from {@code posBefore} in {@code dimensionBefore}: the
     * server moves the player to where that point comes out, unless the crossing is refused.
     */
    public void onPlayerTeleportedInClient(ServerPlayer player, ResourceKey<Level> dimensionBefore, Vec3 posBefore, UUID portalId) {
        Portal portal = findPortal(dimensionBefore, portalId);
        if (portal == null) {
            LOGGER.warn("{} reported a teleport through an unknown portal {}", player.getName().getString(), portalId);
            return;
        }
        // On refusal the server only logs it; the player stays where the server has it.
        String reason = validatePlayerTeleportationAndGetReason(player, dimensionBefore, posBefore, portal);
        if (reason != null) {
            LOGGER.info("Refused the teleport of {} through {}: {}", player.getName().getString(), portal, reason);
            return;
        }
        float[] look = TeleportationUtil.transformRotation(portal, player.getYRot(), player.getXRot());
        // The position is computed from the reported posBefore, which validation has kept within
        // 32 blocks of the server's own position.
        Vec3 newPos = portal.transformPoint(posBefore);
        ServerLevel destLevel = server.getLevel(portal.getDestDim());
        // Unlike forceTeleportPlayer, no EntityTravelToDimensionEvent is posted here.
        teleportPlayer(player, destLevel, newPos, look[0], look[1]);
        player.setDeltaMovement(portal.transformLocalVec(player.getDeltaMovement()));
        if (ModList.get().isLoaded("sable")) {
            IPPhysicsStaffHooks.onServerPlayerTeleported(player, dimensionBefore, portal);
        }
    }
    
    /** Why the reported crossing is refused, or null when it is allowed. */
    public @Nullable String validatePlayerTeleportationAndGetReason(
        ServerPlayer player, ResourceKey<Level> dimensionBefore, Vec3 posBefore, Portal portal
    ) {
        // The report must come from the level the server has the player in.
        if (player.level().dimension() != dimensionBefore) {
            return "the player is in " + player.level().dimension().location() + ", not " + dimensionBefore.location();
        }
        if (portal.isRemoved()) {
            return "the portal is gone";
        }
        if (!portal.canTeleportEntity(player)) {
            return "the portal does not teleport this player";
        }
        if (portal.getDestDim() == null || server.getLevel(portal.getDestDim()) == null) {
            return "the portal's destination level is not loaded";
        }
        // For example, a reported position 40 blocks from the server's player is refused.
        if (player.position().distanceTo(posBefore) > MAX_POSITION_MISMATCH) {
            return "the reported position is too far from the player";
        }
        // This is measured to the nearest point of the portal, not its centre, so a large portal
        // accepts reports from anywhere near its surface.
        if (portal.getDistanceToNearestPointInPortal(posBefore) > MAX_DISTANCE_TO_PORTAL) {
            return "the reported position is too far from the portal";
        }
        return null;
    }
    
    /**
     * Puts the player at the position in the level. A move into another level first posts NeoForge's
     * {@link EntityTravelToDimensionEvent}, whose listeners may cancel it.
     */
    public void forceTeleportPlayer(ServerPlayer player, ResourceKey<Level> dimensionTo, Vec3 newPos) {
        forceTeleportPlayer(player, dimensionTo, newPos, false);
    }
    
    /** Like {@link #forceTeleportPlayer(ServerPlayer, ResourceKey, Vec3)}; with {@code ignoreCancel}, no listener can stop it. */
    public void forceTeleportPlayer(ServerPlayer player, ResourceKey<Level> dimensionTo, Vec3 newPos, boolean ignoreCancel) {
        ServerLevel destLevel = server.getLevel(dimensionTo);
        if (destLevel == null) {
            LOGGER.warn("Cannot teleport {} to {}: the level is not loaded", player.getName().getString(), dimensionTo.location());
            return;
        }
        // The event is posted only for a change of level; a move within the same level is never
        // cancelled.
        if (player.level() != destLevel && !ignoreCancel
            && NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(player, dimensionTo)).isCanceled()) {
            return;
        }
        teleportPlayer(player, destLevel, newPos, player.getYRot(), player.getXRot());
    }
    
    /**
     * Puts the player at the position in the level and sends it its position packet. Into another level the player
     * goes without vanilla's dimension change: no respawn for its client (which keeps its levels) and no travel event;
     * it leaves the old level and joins the new one, and the position packet carries the new dimension.
     */
    private static void teleportPlayer(ServerPlayer player, ServerLevel destLevel, Vec3 pos, float yRot, float xRot) {
        // Within one level, the entity's own teleportTo does the move.
        if (player.level() == destLevel) {
            player.teleportTo(destLevel, pos.x, pos.y, pos.z, yRot, xRot);
            return;
        }
        // The order matters. The player leaves its vehicle and the old level, the removed flag is
        // cleared, then the level is set and the position moved before the player is added. The
        // position packet goes last, so the client gets the final place.
        player.stopRiding();
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.CHANGED_DIMENSION);
        ((IEEntity) player).ip_unsetRemoved();
        player.setServerLevel(destLevel);
        player.moveTo(pos.x, pos.y, pos.z, yRot, xRot);
        destLevel.addDuringTeleport(player);
        player.connection.teleport(pos.x, pos.y, pos.z, yRot, xRot);
    }
    
    // ---- regular entities and vehicles ------------------------------------------------
    
    /**
     * Moves the entity to the position in the level; in another level it is a copy of it that arrives (a player
     * stays itself). The entity leaves its vehicle and its passengers. Null when the level is not loaded or the
     * entity cannot be copied.
     */
    public static @Nullable Entity teleportRegularEntityTo(Entity entity, ResourceKey<Level> dimensionTo, Vec3 newPos) {
        MinecraftServer server = entity.level().getServer();
        // Without a server (a level that has none) or a loaded destination, nothing moves.
        ServerLevel destLevel = server == null ? null : server.getLevel(dimensionTo);
        if (destLevel == null) {
            return null;
        }
        // Riding links are cut before the move; teleportVehicleAcrossDimensions seats the riders
        // again afterwards.
        entity.stopRiding();
        for (Entity passenger : entity.getPassengers()) {
            passenger.stopRiding();
        }
        if (entity instanceof ServerPlayer player) {
            teleportPlayer(player, destLevel, newPos, player.getYRot(), player.getXRot());
            return player;
        }
        // Within one level, the same object is kept.
        if (entity.level() == destLevel) {
            entity.moveTo(newPos.x, newPos.y, newPos.z, entity.getYRot(), entity.getXRot());
            return entity;
        }
        Entity copy = entity.getType().create(destLevel);
        // When no copy can be made, the original stays in its level.
        if (copy == null) {
            return null;
        }
        // The copy takes the old entity's data first and the new position second. The old one is
        // removed before the copy is added, so only the copy remains.
        copy.restoreFrom(entity);
        copy.moveTo(newPos.x, newPos.y, newPos.z, entity.getYRot(), entity.getXRot());
        entity.setRemoved(Entity.RemovalReason.CHANGED_DIMENSION);
        destLevel.addDuringTeleport(copy);
        return copy;
    }
    
    /**
     * Moves the vehicle with all its passengers (kept at their offsets from it) and seats them again. Returns the
     * vehicle as it arrived, or null when the vehicle could not be moved.
     */
    public @Nullable Entity teleportVehicleAcrossDimensions(Entity vehicle, ResourceKey<Level> dimensionTo, Vec3 newPos) {
        // The passenger list and the offset are read before the move, which dismounts the
        // passengers and changes the vehicle's position.
        List<Entity> passengers = vehicle.getPassengers();
        Vec3 delta = newPos.subtract(vehicle.position());
        Entity newVehicle = teleportRegularEntityTo(vehicle, dimensionTo, newPos);
        if (newVehicle == null) {
            return null;
        }
        for (Entity passenger : passengers) {
            // The offset is a plain translation. A vehicle moved from (0,64,0) to (100,70,0) takes
            // a passenger at (0,65,0) to (100,71,0).
            Vec3 passengerPos = passenger.position().add(delta);
            Entity newPassenger = passenger.getPassengers().isEmpty()
                ? teleportRegularEntityTo(passenger, dimensionTo, passengerPos)
                : teleportVehicleAcrossDimensions(passenger, dimensionTo, passengerPos);
            if (newPassenger != null) {
                // A passenger that could not be moved is not seated and stays where it was.
                newPassenger.startRiding(newVehicle);
            }
        }
        return newVehicle;
    }
    
    private @Nullable Portal findPortal(ResourceKey<Level> dimension, UUID portalId) {
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            return null;
        }
        // getEntity returning null fails the instanceof test, so no separate null check is needed.
        if (level.getEntity(portalId) instanceof Portal portal) {
            return portal;
        }
        // When no entity of the level matches the id, the level's global portals are searched.
        for (Portal global : GlobalPortalStorage.getGlobalPortals(level)) {
            if (global.getUUID().equals(portalId)) {
                return global;
            }
        }
        return null;
    }
}
