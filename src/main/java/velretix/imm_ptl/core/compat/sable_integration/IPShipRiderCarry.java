/*
 * Carries the entities riding a sub-level through a portal into another dimension, then seats them
 * again a few ticks later. capture scans the source level in three passes: entities in chunks
 * owned by the sub-level's plot, entities inside its inflated world box, and players seated on a
 * vehicle that belongs to the ship. It records position bindings, passenger-to-vehicle links and
 * seat blocks. replay reads the sub-level's new pose, teleports vehicles before their passengers,
 * and queues deferred sits and remounts in two static lists. tickPendingRemounts must run every
 * server tick: it counts those queues down, retries them, and keeps plot chunks loaded under
 * seated players.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * When a {@link ServerSubLevel} passes through a portal, this carries its
 * riders across dimensions and re-seats them afterwards.
 */
public final class IPShipRiderCarry {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Squared limit of 1024 blocks, compared with lengthSqr so no square root is needed. An entity
     * 1500 blocks from the ship's position is skipped even if it lies inside the hull box.
     */
    private static final double MAX_RIDER_OFFSET_SQR = 1024.0 * 1024.0;
    /**
     * Ticks before the first re-seat try and between retries. With REMOUNT_ATTEMPTS at 5, a
     * remount that keeps failing is tried roughly 10, 20, 30, 40 and 50 ticks after it was queued.
     */
    private static final int REMOUNT_DELAY_TICKS = 10;
    private static final int REMOUNT_ATTEMPTS = 5;
    /**
     * Separate budget for waiting on the seat's chunk. Because it is decremented before the test,
     * a chunk that never loads is requeued 39 times, about 400 ticks in all, before the rider is
     * left standing.
     */
    private static final int CHUNK_WAIT_ATTEMPTS = 40;
    /**
     * Applied with setPortalCooldown to every binding that still resolves to an entity during
     * capture.
     */
    private static final int CARRIED_PORTAL_COOLDOWN_TICKS = 300;
    /**
     * Region ticket keyed by ChunkPos, ordered by its packed long, with a 200-tick lifetime.
     * holdSeatedRiderChunks re-adds it every tick, so it only lapses once no seated player stays
     * in that chunk.
     */
    private static final TicketType<ChunkPos> SEATED_RIDER_TICKET = TicketType.create(
            "imm_ptl_seated_rider",
            Comparator.comparingLong(ChunkPos::toLong),
            200
    );
    /**
     * One-shot log guards kept for the life of the process; reset does not clear them.
     */
    private static boolean seatTicketLogged = false;
    private static boolean seatTicketErrorLogged = false;
    /**
     * Shared between replay, queueSit and the tick methods; every access is synchronized on the
     * list itself.
     */
    private static final List<PendingRemount> PENDING_REMOUNTS = new ArrayList<>();
    private static final List<PendingSit> PENDING_SITS = new ArrayList<>();

    private IPShipRiderCarry() {}

    /**
     * Clears both queues, each under its own lock. Any rider still queued is never re-seated.
     */
    static void reset() {
        synchronized (PENDING_REMOUNTS) {
            PENDING_REMOUNTS.clear();
        }
        synchronized (PENDING_SITS) {
            PENDING_SITS.clear();
        }
    }

    /** True for {@link Portal}s and any other Immersive Portals entity;
     * these are never carried along with the ship. */
    private static boolean isPortalInfrastructure(Entity e) {
        if (e instanceof Portal) {
            return true;
        }
        // Class-name prefix test, which also excludes this mod's entities that are not Portal
        // subclasses.
        return e.getClass().getName().startsWith("velretix.imm_ptl");
    }

    public static Captured capture(ServerLevel level, ServerSubLevel sub) {
        List<Binding> bindings = new ArrayList<>();
        List<MountLink> mounts = new ArrayList<>();
        List<SeatBinding> seats = new ArrayList<>();
        LinkedHashSet<UUID> seen = new LinkedHashSet<>();
        Vector3d subPosition = sub.logicalPose().position();
        Vec3 subPos = new Vec3(subPosition.x(), subPosition.y(), subPosition.z());
        ServerLevelPlot plot = sub.getPlot();
        // May be null. In that case the plot-chunk pass and the plot fallback for vehicles are
        // skipped, and only the box pass finds riders.
        @Nullable ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            // First pass: any entity whose chunk is in plot space and maps to this exact plot
            // instance is bound with plotSpace set to true.
            for (Entity e : level.getAllEntities()) {
                ChunkPos chunkPos = e.chunkPosition();
                if (!IPSableCompatHelper.isPlotSpaceChunk(chunkPos)) {
                    continue;
                }
                boolean onThisPlot;
                // A plot lookup that throws skips this one entity instead of aborting the whole
                // capture.
                try {
                    onThisPlot = container.getPlot(chunkPos) == plot;
                } catch (Throwable t) {
                    continue;
                }
                // seen.add returns false for a UUID already recorded, so each entity is bound at
                // most once across all passes.
                if (!onThisPlot || !seen.add(e.getUUID())) {
                    continue;
                }
                bindings.add(new Binding(e.getUUID(), e.position(),
                    e.getYRot(), e.getXRot(), true));
            }
        }
        // AABB catches riders that are not in the plot's chunks (by their
        // world position). Lookup may return copies Create still owns, or
        // portal entities - all checked below.
        AABB hull = IPSableBridge.worldAabb(sub).inflate(1.0);
        int leftOnTrain = 0;
        // The null exclusion and accept-all predicate return everything in the box; the checks
        // below do the filtering.
        for (Entity e : level.getEntities((Entity) null, hull, ignored -> true)) {
            if (seen.contains(e.getUUID())) {
                continue;
            }
            if (isPortalInfrastructure(e)) {
                continue;
            }
            // Entities riding a train are counted for the log line and not carried.
            if (IPShipCreateCompat.isOnTrain(e)) {
                leftOnTrain++;
                continue;
            }
            Vec3 offset = e.position().subtract(subPos);
            if (offset.lengthSqr() > MAX_RIDER_OFFSET_SQR) {
                continue;
            }
            if (seen.add(e.getUUID())) {
                bindings.add(new Binding(e.getUUID(), e.position(),
                    e.getYRot(), e.getXRot(), false));
            }
        }
        if (leftOnTrain > 0) {
            LOGGER.info("[IPShipPortal] ship {} leaves {} train carriage copy(ies)"
                + " and rider(s) under it to Create", sub.getUniqueId(), leftOnTrain);
        }
        // Third pass: only players that currently ride something are considered, and only if that
        // vehicle belongs to this ship.
        for (ServerPlayer p : level.players()) {
            Entity vehicle = p.getVehicle();
            if (vehicle == null) {
                continue;
            }
            // Resolve both halves of the seating relationship up front, so the
            // replay can rebuild it. If the vehicle was not seen above, its
            // plot chunk is the fallback test for whether it belongs to the ship.
            boolean vehicleOnShip = seen.contains(vehicle.getUUID());
            if (!vehicleOnShip && container != null) {
                try {
                    ChunkPos vehiclePos = vehicle.chunkPosition();
                    vehicleOnShip = IPSableCompatHelper.isPlotSpaceChunk(vehiclePos)
                        && container.getPlot(vehiclePos) == plot;
                } catch (Throwable ignored) {
                }
            }
            if (!vehicleOnShip) {
                continue;
            }
            // bindings (not just `seen`): the vehicle must be explicitly
            // carried along with its rider.
            if (seen.add(vehicle.getUUID())) {
                bindings.add(new Binding(vehicle.getUUID(), vehicle.position(),
                    vehicle.getYRot(), vehicle.getXRot(), true));
            }
            // The seat is the vehicle's block position in the source level; replay adds the shift
            // to it before queuing the sit.
            seats.add(new SeatBinding(p.getUUID(), vehicle.blockPosition()));
            if (seen.add(p.getUUID())) {
                bindings.add(new Binding(p.getUUID(), p.position(),
                    p.getYRot(), p.getXRot(), true));
            }
        }
        // Fourth pass: records a mount link when the vehicle was bound or sits in plot space. A
        // plot-space vehicle without a binding is never moved, so replay later drops that link
        // because the vehicle is missing from moved.
        for (Binding binding : bindings) {
            Entity e = level.getEntity(binding.uuid());
            if (e == null) {
                continue;
            }
            Entity vehicle = e.getVehicle();
            // Plot-space vehicle positions count too: the vehicle is tracked
            // (seen) when the chunk is loaded, and the position is the
            // fallback otherwise.
            boolean vehicleInPlotSpace = vehicle != null
                && IPSableCompatHelper.isPlotSpacePosition(vehicle.getX(), vehicle.getZ());
            if (vehicle != null && (seen.contains(vehicle.getUUID()) || vehicleInPlotSpace)) {
                mounts.add(new MountLink(binding.uuid(), vehicle.getUUID()));
            }
            e.setPortalCooldown(CARRIED_PORTAL_COOLDOWN_TICKS);
        }
        // Bound UUIDs that belong to online players get ragdoll suppression stamped with the
        // current tick. Any failure here is swallowed so the capture still returns.
        try {
            long nowTick = level.getServer().getTickCount();
            for (Binding binding : bindings) {
                if (level.getServer().getPlayerList().getPlayer(binding.uuid()) != null) {
                    IPShipRagdollGuard.suppressFor(binding.uuid(), nowTick);
                }
            }
        } catch (Throwable ignored) {
        }
        LOGGER.debug("[IPShipPortal] carrying {} entit(ies) and {} mount link(s) through the portal",
            bindings.size(), mounts.size());
        // The pre-move ship position is kept so replay can work out how far the ship travelled.
        return new Captured(bindings, mounts, seats, subPos);
    }

    /**
     * Must be called after the sub-level has moved, because the ship delta is computed from its
     * current logical pose.
     */
    public static void replay(
        ServerLevel srcLevel,
        ServerLevel dstLevel,
        ServerSubLevel sub,
        BlockPos shift,
        Captured captured,
        Vec3 velocity
    ) {
        if (captured.isEmpty()) {
            return;
        }
        Vector3d subPosition = sub.logicalPose().position();
        Vec3 subPos = new Vec3(subPosition.x(), subPosition.y(), subPosition.z());
        // Example: the ship at (100,64,100) before and (5100,64,100) now gives a delta of
        // (5000,0,0), which free-standing riders receive.
        Vec3 shipDelta = subPos.subtract(captured.subPosBefore());
        Replay replay = new Replay(dstLevel, shift, velocity, subPos, shipDelta);
        // Both maps are filled before ordering, because orderVehiclesFirst and carry look
        // passengers up in passengerToVehicle.
        for (MountLink link : captured.mounts()) {
            replay.passengerToVehicle.put(link.passenger(), link.vehicle());
            replay.vehicles.add(link.vehicle());
        }
        // Rider UUIDs are recorded in `seen` during capture, so `bindings`
        // needs no separate dedupe.
        for (Binding binding : orderVehiclesFirst(captured.bindings(), replay)) {
            // A failure for one entity is logged and the rest are still carried.
            try {
                replay.carry(binding);
            } catch (Throwable t) {
                LOGGER.warn("[IPShipPortal] failed to carry entity {}: {}",
                    binding.uuid(), t.toString());
            }
        }
        // Re-seating is deferred a few ticks, after the entities have arrived.
        for (SeatBinding seat : captured.seats()) {
            // The seat is moved by the same shift as plot-space entities: a seat at (16,70,4) with
            // shift (0,0,512) becomes (16,70,516).
            BlockPos seatPos = seat.seatBlockPos().offset(shift);
            synchronized (PENDING_SITS) {
                PENDING_SITS.add(new PendingSit(seat.riderUuid(), seatPos,
                    dstLevel.dimension(), REMOUNT_DELAY_TICKS, REMOUNT_ATTEMPTS));
            }
        }
        int queuedRemounts = 0;
        for (MountLink link : captured.mounts()) {
            // A vehicle moved as a unit kept its passengers, so no remount is needed. Other links
            // are queued only when both ends arrived individually.
            if (replay.movedAsUnit.contains(link.vehicle())) {
                continue;
            }
            if (!replay.moved.containsKey(link.passenger()) || !replay.moved.containsKey(link.vehicle())) {
                continue;
            }
            synchronized (PENDING_REMOUNTS) {
                PENDING_REMOUNTS.add(new PendingRemount(
                    link.passenger(),
                    link.vehicle(),
                    dstLevel.dimension(),
                    REMOUNT_DELAY_TICKS,
                    REMOUNT_ATTEMPTS
                ));
                queuedRemounts++;
            }
        }
        LOGGER.debug(
            "[IPShipPortal] carried {} entit(ies) into {} ({} vehicle unit(s), {} player(s), {} vanished, {} landed on deck, {} force-dismounted); queued {} re-seat(s), {} remount(s)",
            replay.moved.size(), dstLevel.dimension().location(),
            replay.movedAsUnit.size(), replay.playersMoved, replay.vanished,
            replay.landedOnDeck, replay.forceDismounted,
            captured.seats().size(), queuedRemounts
        );
    }

    /**
     * Stable two-pass partition: entities with no recorded vehicle first, passengers after, each
     * group in its original order. For example [P, V, Q] with P riding V becomes [V, Q, P], so a
     * passenger's target can use where its vehicle landed.
     */
    private static List<Binding> orderVehiclesFirst(List<Binding> bindings, Replay replay) {
        ArrayList<Binding> ordered = new ArrayList<>();
        for (Binding binding : bindings) {
            if (replay.passengerToVehicle.containsKey(binding.uuid())) {
                continue;
            }
            ordered.add(binding);
        }
        for (Binding binding : bindings) {
            if (replay.passengerToVehicle.containsKey(binding.uuid())) {
                ordered.add(binding);
            }
        }
        return ordered;
    }

    /** State for one {@link #replay} run. */
    private static final class Replay {
        final ServerLevel dstLevel;
        final BlockPos shift;
        final Vec3 velocity;
        final Vec3 subPos;
        final Vec3 shipDelta;
        /**
         * Destination-side entity instance for each UUID that arrived; targetFor and the remount
         * filter both read it.
         */
        final HashMap<UUID, Entity> moved = new HashMap<>();
        /**
         * Vehicles teleported together with their passengers; their passengers are skipped in
         * carry.
         */
        final LinkedHashSet<UUID> movedAsUnit = new LinkedHashSet<>();
        final HashMap<UUID, UUID> passengerToVehicle = new HashMap<>();
        final LinkedHashSet<UUID> vehicles = new LinkedHashSet<>();
        /**
         * Counters used only for the summary log line.
         */
        int playersMoved;
        int vanished;
        int landedOnDeck;
        int forceDismounted;

        Replay(ServerLevel dstLevel, BlockPos shift, Vec3 velocity, Vec3 subPos, Vec3 shipDelta) {
            this.dstLevel = dstLevel;
            this.shift = shift;
            this.velocity = velocity;
            this.subPos = subPos;
            this.shipDelta = shipDelta;
        }

        /**
         * A passenger whose vehicle already went as a unit is skipped. A missing entity counts as
         * vanished. A bound vehicle that still has passengers is first tried as a whole unit, and
         * falls back to the single-entity path if that returns null.
         */
        void carry(Binding binding) {
            UUID vehicleId = passengerToVehicle.get(binding.uuid());
            if (vehicleId != null && movedAsUnit.contains(vehicleId)) {
                return;
            }
            // Searched across all levels, not just the source, because the entity may already have
            // been moved with its vehicle.
            @Nullable Entity entity = IPShipRiderCarry.findEntity(dstLevel.getServer(), binding.uuid());
            if (entity == null) {
                vanished++;
                return;
            }
            Vec3 target = targetFor(binding, entity, vehicleId);
            if (vehicles.contains(binding.uuid()) && !entity.getPassengers().isEmpty()) {
                Entity root = ServerTeleportationManager.of(dstLevel.getServer())
                    .teleportVehicleAcrossDimensions(entity, dstLevel.dimension(), target);
                if (root != null) {
                    movedAsUnit.add(binding.uuid());
                    moved.put(binding.uuid(), root);
                    return;
                }
                IPShipRiderCarry.LOGGER.warn("[IPShipPortal] vehicle unit teleport failed; falling back to per-entity");
            }
            if (entity instanceof ServerPlayer player) {
                carryPlayer(binding, player, target, vehicleId);
                return;
            }
            // Regular entities keep their captured rotation and take the ship's velocity. A null
            // result is logged, and the entity is left out of moved.
            Entity teleported = ServerTeleportationManager.teleportRegularEntityTo(entity, dstLevel.dimension(), target);
            if (teleported != null) {
                teleported.setYRot(binding.yRot());
                teleported.setXRot(binding.xRot());
                teleported.setDeltaMovement(velocity);
                moved.put(binding.uuid(), teleported);
            } else {
                IPShipRiderCarry.LOGGER.warn("[IPShipPortal] teleportRegularEntityTo returned null for {}",
                    entity.getType());
            }
        }

        /**
         * Precedence: a vehicle that arrived, a vehicle that did not, an unmounted player in plot
         * space, any other plot-space entity, and then a free-standing entity.
         */
        private Vec3 targetFor(Binding binding, Entity entity, @Nullable UUID vehicleId) {
            boolean plotSpace = IPSableCompatHelper.isPlotSpacePosition(binding.position().x, binding.position().z);
            @Nullable Entity movedVehicle = vehicleId == null ? null : moved.get(vehicleId);
            if (movedVehicle != null) {
                // Land exactly where the vehicle landed so the re-seat is a
                // near-free startRiding.
                return movedVehicle.position();
            }
            if (vehicleId != null) {
                // Vehicle did not arrive: stand on the deck.
                return subPos.add(0.0, 1.0, 0.0);
            }
            if (plotSpace && entity instanceof Player) {
                // A non-mounted player in plot space lands on the deck,
                // not at the plot's absolute coordinates.
                landedOnDeck++;
                return subPos.add(0.0, 1.0, 0.0);
            }
            if (plotSpace) {
                // Plot-space entity: shifted by the block offset, so (16,70,4) with shift
                // (0,0,512) lands at (16,70,516).
                return binding.position().add(shift.getX(), shift.getY(), shift.getZ());
            }
            // Free-standing regular entity: keep its offset from the ship.
            return binding.position().add(shipDelta);
        }

        /**
         * Players go through the forced player teleport, then get rotation and velocity.
         * hurtMarked flags the velocity change for syncing to the client.
         */
        private void carryPlayer(Binding binding, ServerPlayer player, Vec3 target, @Nullable UUID vehicleId) {
            ServerTeleportationManager.of(player.server)
                .forceTeleportPlayer(player, dstLevel.dimension(), target);
            player.setYRot(binding.yRot());
            player.setXRot(binding.xRot());
            player.setDeltaMovement(velocity);
            player.hurtMarked = true;
            // Verify the player actually landed in the destination dimension;
            // if not, retry the teleport once.
            if (player.level() != dstLevel) {
                IPShipRiderCarry.LOGGER.warn(
                    "[IPShipPortal] player still in {} after forceTeleportPlayer; retrying",
                    player.level().dimension().location()
                );
                ServerTeleportationManager.of(player.server)
                    .forceTeleportPlayer(player, dstLevel.dimension(), target, true);
            }
            playersMoved++;
            // A player whose vehicle was not carried is dismounted so they
            // are not left seated on a vehicle that stayed behind.
            if (vehicleId != null && !moved.containsKey(vehicleId)) {
                player.stopRiding();
                forceDismounted++;
            }
            moved.put(binding.uuid(), player);
        }
    }

    @Nullable
    private static Entity findEntity(MinecraftServer server, UUID uuid) {
        if (server == null) {
            return null;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player != null) {
            return player;
        }
        for (ServerLevel level : server.getAllLevels()) {
            @Nullable Entity entity = level.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * delay counts down once per tick; attemptsLeft limits how many failed mounts are allowed
     * before giving up.
     */
    private static final class PendingRemount {
        final UUID passenger;
        final UUID vehicle;
        final ResourceKey<Level> dim;
        int delay;
        int attemptsLeft;

        PendingRemount(UUID passenger, UUID vehicle, ResourceKey<Level> dim, int delay, int attemptsLeft) {
            this.passenger = passenger;
            this.vehicle = vehicle;
            this.dim = dim;
            this.delay = delay;
            this.attemptsLeft = attemptsLeft;
        }
    }

    private static final class PendingSit {
        final UUID rider;
        final BlockPos seatPos;
        final ResourceKey<Level> dim;
        int delay;
        int attemptsLeft;
        int chunkWaitsLeft = CHUNK_WAIT_ATTEMPTS;

        PendingSit(UUID rider, BlockPos seatPos, ResourceKey<Level> dim, int delay, int attemptsLeft) {
            this.rider = rider;
            this.seatPos = seatPos;
            this.dim = dim;
            this.delay = delay;
            this.attemptsLeft = attemptsLeft;
        }
    }

    /** Registers a rider for re-seating on the seat block at {@code seatPos}. */
    public static void queueSit(ResourceKey<Level> dim, BlockPos seatPos, UUID rider) {
        synchronized (PENDING_SITS) {
            PENDING_SITS.add(new PendingSit(rider, seatPos, dim, REMOUNT_DELAY_TICKS, REMOUNT_ATTEMPTS));
        }
    }

    /**
     * Holds chunks first, then processes sits, then remounts. Due entries are removed under the
     * lock and handled outside it. Retries are appended to the live list, so they are not
     * reconsidered until a later tick.
     */
    public static void tickPendingRemounts(MinecraftServer server) {
        holdSeatedRiderChunks(server);
        tickPendingSits(server);
        List<PendingRemount> due;
        synchronized (PENDING_REMOUNTS) {
            if (PENDING_REMOUNTS.isEmpty()) {
                return;
            }
            due = new ArrayList<>();
            Iterator<PendingRemount> it = PENDING_REMOUNTS.iterator();
            while (it.hasNext()) {
                PendingRemount pending = it.next();
                // Pre-decrement: an entry queued with delay 10 becomes due on the tenth call.
                if (--pending.delay <= 0) {
                    due.add(pending);
                    it.remove();
                }
            }
        }
        for (PendingRemount pending : due) {
            try {
                Entity passenger = findEntity(server, pending.passenger);
                Entity vehicle = findEntity(server, pending.vehicle);
                boolean mounted = false;
                // Both entities must be alive and share one level object, since an entity cannot
                // ride across dimensions.
                if (passenger != null && vehicle != null
                    && passenger.isAlive() && vehicle.isAlive()
                    && passenger.level() == vehicle.level()) {
                    // forced=true: mount even if the vehicle would normally
                    // refuse the passenger.
                    mounted = passenger.startRiding(vehicle, true);
                }
                if (mounted) {
                    LOGGER.debug("[IPShipPortal] re-seated {}", pending.passenger);
                    continue;
                }
                // Pre-decrement: a starting budget of 5 allows five mount attempts in total.
                if (--pending.attemptsLeft > 0) {
                    pending.delay = REMOUNT_DELAY_TICKS;
                    synchronized (PENDING_REMOUNTS) {
                        PENDING_REMOUNTS.add(pending);
                    }
                    continue;
                }
                LOGGER.debug("[IPShipPortal] gave up re-seating {}; left standing " +
                    "(better than a stuck seat)", pending.passenger);
            } catch (Throwable t) {
                LOGGER.warn("[IPShipPortal] re-seat error: {}", t.toString());
            }
        }
    }

    /**
     * For every player riding something in a plot-space chunk, adds a region ticket with radius 2
     * around that chunk each tick. This refreshes it well inside the 200-tick lifetime. Errors are
     * logged once and then ignored.
     */
    private static void holdSeatedRiderChunks(MinecraftServer server) {
        try {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (!p.isPassenger()) {
                    continue;
                }
                ChunkPos chunkPos = p.chunkPosition();
                if (!IPSableCompatHelper.isPlotSpaceChunk(chunkPos)) {
                    continue;
                }
                ServerLevel level = p.serverLevel();
                level.getChunkSource().addRegionTicket(SEATED_RIDER_TICKET, chunkPos, 2, chunkPos);
                if (!seatTicketLogged) {
                    seatTicketLogged = true;
                    LOGGER.debug("[IPShipPortal] holding plot chunk {} resident while a rider is seated there",
                        chunkPos);
                }
            }
        } catch (Throwable t) {
            if (!seatTicketErrorLogged) {
                seatTicketErrorLogged = true;
                LOGGER.warn("[IPShipPortal] seated-rider chunk hold failed: {}", t.toString());
            }
        }
    }

    private static boolean isSeatChunkResident(ServerLevel level, BlockPos seatPos) {
        try {
            // Block to chunk coordinates by arithmetic shift, which floors negatives: x = -17
            // gives chunk -2. If the check throws, the chunk is treated as resident so the sit
            // still proceeds.
            return level.getChunkSource().hasChunk(seatPos.getX() >> 4, seatPos.getZ() >> 4);
        } catch (Throwable t) {
            return true;
        }
    }

    private static void tickPendingSits(MinecraftServer server) {
        List<PendingSit> due;
        synchronized (PENDING_SITS) {
            if (PENDING_SITS.isEmpty()) {
                return;
            }
            due = new ArrayList<>();
            Iterator<PendingSit> it = PENDING_SITS.iterator();
            while (it.hasNext()) {
                PendingSit pending = it.next();
                if (--pending.delay <= 0) {
                    due.add(pending);
                    it.remove();
                }
            }
        }
        for (PendingSit pending : due) {
            try {
                ServerLevel level = server.getLevel(pending.dim);
                Entity rider = findEntity(server, pending.rider);
                boolean seated = false;
                // Only a live rider that is not already riding is seated. A missing level or
                // rider, or one already seated, falls through and uses up an attempt.
                if (level != null && rider != null && rider.isAlive() && !rider.isPassenger()) {
                    if (!isSeatChunkResident(level, pending.seatPos)) {
                        // Waiting for the seat's chunk uses chunkWaitsLeft, not attemptsLeft, so a
                        // slow load does not use up the sit attempts.
                        if (--pending.chunkWaitsLeft > 0) {
                            pending.delay = REMOUNT_DELAY_TICKS;
                            synchronized (PENDING_SITS) {
                                PENDING_SITS.add(pending);
                            }
                        } else {
                            LOGGER.debug("[IPShipPortal] plot chunk for seat {} never became resident; " +
                                "left rider standing on the deck", pending.seatPos);
                        }
                        continue;
                    }
                    seated = IPShipCreateCompat.sitDown(level, pending.seatPos, rider);
                }
                if (seated) {
                    LOGGER.debug("[IPShipPortal] re-seated {} on {}", pending.rider, pending.seatPos);
                    continue;
                }
                if (--pending.attemptsLeft > 0) {
                    pending.delay = REMOUNT_DELAY_TICKS;
                    synchronized (PENDING_SITS) {
                        PENDING_SITS.add(pending);
                    }
                    continue;
                }
                LOGGER.debug("[IPShipPortal] could not re-seat {} on {}; left standing on the deck",
                    pending.rider, pending.seatPos);
            } catch (Throwable t) {
                LOGGER.warn("[IPShipPortal] re-seat error: {}", t.toString());
            }
        }
    }

    /**
     * targetFor decides plot space again from position rather than reading the plotSpace flag.
     */
    public record Binding(UUID uuid, Vec3 position, float yRot, float xRot, boolean plotSpace) {}

    public record MountLink(UUID passenger, UUID vehicle) {}

    /** A player and the block position of the seat they rode in plot space. */
    public record SeatBinding(UUID riderUuid, BlockPos seatBlockPos) {}

    /**
     * subPosBefore is the ship's position at capture time. isEmpty checks only the bindings, so
     * replay does nothing when no entity was bound.
     */
    public record Captured(List<Binding> bindings, List<MountLink> mounts, List<SeatBinding> seats,
            Vec3 subPosBefore) {
        public boolean isEmpty() {
            return bindings.isEmpty();
        }
    }
}
