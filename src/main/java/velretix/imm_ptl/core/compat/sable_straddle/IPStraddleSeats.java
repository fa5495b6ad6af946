package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_integration.IPSableBridge;
import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.compat.sable_integration.IPShipCreateCompat;
import velretix.imm_ptl.core.compat.sable_integration.IPShipRiderCarry;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Seated riders of a ship that straddles a portal.
 *
 * <p>When a seated player's eyes pass through the portal opening, the player is moved to the destination dimension and
 * rides a block display proxy there, which follows the rider's place on the ship through the portal. Coming back
 * through the portal seats the player on the block again.
 */
public final class IPStraddleSeats {
	
	private static final Logger LOGGER = LogUtils.getLogger();
	
	private static final String CLIENT = "velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleSeatsClient.RemoteCallables.";
	
	/** How far past the portal plane a rider's eyes must be before they cross. */
	private static final double CROSS_MARGIN = 0.02;
	/** How far behind the portal a returned player is before their proxy is taken back. */
	private static final double RETURN_MARGIN = 0.1;
	
	private static final class Proxy {
		final UUID player;
		final UUID ship;
		final ResourceKey<Level> shipDim;
		/** The seat, in the source half. */
		final BlockPos seatPos;
		/** The rider's feet, in the ship's plot. */
		final Vec3 riderPlot;
		/** The portal mapping from the source half into the destination half. */
		final IPPortalIsometry isometry;
		/** The portal's origin and normal at the crossing. */
		final Vec3 origin;
		final Vec3 normal;
		final Display.BlockDisplay entity;
		
		Proxy(UUID player, UUID ship, ResourceKey<Level> shipDim, BlockPos seatPos, Vec3 riderPlot, IPPortalIsometry isometry, Vec3 origin, Vec3 normal, Display.BlockDisplay entity) {
			this.player = player;
			this.ship = ship;
			this.shipDim = shipDim;
			this.seatPos = seatPos;
			this.riderPlot = riderPlot;
			this.isometry = isometry;
			this.origin = origin;
			this.normal = normal;
			this.entity = entity;
		}
	}
	
	private static final Map<UUID, Proxy> BY_PLAYER = new HashMap<>();
	private static final Map<UUID, Proxy> BY_ENTITY = new HashMap<>();
	private static boolean listening;
	
	private IPStraddleSeats() {
	}
	
	static void onServerStarted() {
		BY_PLAYER.clear();
		BY_ENTITY.clear();
		IPSeatProxies.clear(false);
		if (!listening) {
			listening = true;
			// seat proxies not registered in this run are kept out of the world
			NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
				Entity entity = event.getEntity();
				// A proxy left over from an earlier run is not in IPSeatProxies after the clear,
				// so it is cancelled on load instead of being left riderless.
				if (!event.getLevel().isClientSide()
					&& entity.getTags().contains("ip_aeronautics_seat_proxy")
					&& !IPSeatProxies.isServerProxy(entity.getUUID())
				) {
					event.setCanceled(true);
				}
			});
		}
	}
	
	static void tick(MinecraftServer server) {
		IPStraddleSessions.forEach(IPStraddleSeats::crossRiders);
		// maintaining may drop proxies, so walk a copy
		for (Proxy proxy : new ArrayList<>(BY_PLAYER.values())) {
			maintain(server, proxy);
		}
	}
	
	/**
	 * Moves each player seated on the session's ship whose eyes have passed through the portal opening to the
	 * destination, on a seat proxy.
	 */
	private static void crossRiders(IPStraddleSessions.Session session) {
		if (session.ship.isRemoved()) {
			return;
		}
		for (ServerPlayer player : List.copyOf(session.source.players())) {
			Entity vehicle = player.getVehicle();
			if (vehicle == null) {
				continue;
			}
			// A player already on a proxy is skipped so they are not crossed twice.
			if (BY_PLAYER.containsKey(player.getUUID())) {
				continue;
			}
			if (!IPSableCompatHelper.isRidingOnShip(player)) {
				continue;
			}
			if (Sable.HELPER.getContaining(vehicle) != session.ship) {
				continue;
			}
			Vec3 offset = player.getEyePosition().subtract(session.origin);
			// The eyes must be more than CROSS_MARGIN in front of the plane along its normal and
			// inside the opening; e.g. with a 2 wide portal, an offset of 1.1 along the width axis
			// stays behind.
			if (offset.dot(session.normal) <= CROSS_MARGIN || !inOpening(session.portal, offset)) {
				continue;
			}
			cross(player, vehicle, session);
		}
	}
	
	/** Whether the offset lies within the portal's width and height. */
	private static boolean inOpening(Portal portal, Vec3 offset) {
		return Math.abs(offset.dot(portal.getAxisW())) <= portal.getWidth() * 0.5
			&& Math.abs(offset.dot(portal.getAxisH())) <= portal.getHeight() * 0.5;
	}
	
	private static void cross(ServerPlayer player, Entity seat, IPStraddleSessions.Session session) {
		ServerLevel dest = session.dest;
		IPPortalIsometry isometry = session.isometry;
		Vec3 feet = player.position();
		// where the feet are on the plot, so the proxy follows the ship as it moves
		Vector3d plot = session.ship.logicalPose().transformPositionInverse(new Vector3d(feet.x, feet.y, feet.z));
		Vec3 target = isometry.mapPoint(feet);
		Vec3 look = isometry.mapVec(player.getLookAngle());
		BlockPos seatPos = seat.blockPosition();
		// The player must leave the seat before teleporting, since forceTeleportPlayer moves the
		// player across dimensions.
		player.removeVehicle();
		ServerTeleportationManager.of(player.server).forceTeleportPlayer(player, dest.dimension(), target);
		// If the teleport did not land in dest, no proxy is made and the player stays standing,
		// unseated.
		if (player.level() != dest) {
			LOGGER.warn(
				"[IPStraddle] could not move seated player {} through portal {}; left standing",
				player.getGameProfile().getName(), session.portal.getUUID()
			);
			return;
		}
		setLook(player, look);
		Display.BlockDisplay entity = EntityType.BLOCK_DISPLAY.create(dest);
		if (entity == null) {
			return;
		}
		// place the proxy at the rider's mapped feet
		entity.moveTo(target.x, target.y, target.z, 0, 0);
		entity.addTag("ip_aeronautics_seat_proxy");
		// The proxy is registered before addFreshEntity, so the join listener does not cancel it.
		IPSeatProxies.add(entity.getUUID(), false);
		dest.addFreshEntity(entity);
		Proxy proxy = new Proxy(
			player.getUUID(), session.ship.getUniqueId(), session.source.dimension(),
			seatPos, new Vec3(plot.x, plot.y, plot.z), isometry, session.origin, session.normal, entity
		);
		BY_PLAYER.put(proxy.player, proxy);
		BY_ENTITY.put(entity.getUUID(), proxy);
		// Forced riding, so the display entity accepts a rider it would not take normally.
		player.startRiding(entity, true);
		Quaterniondc q = isometry.rotation();
		McRemoteProcedureCall.tellClientToInvoke(
			player, CLIENT + "begin",
			entity.getUUID(), proxy.ship, proxy.shipDim, proxy.riderPlot,
			isometry.origin(), isometry.dest(),
			new DQuaternion(q.x(), q.y(), q.z(), q.w())
		);
		LOGGER.info(
			"[IPStraddle] {} seated on ship {} went through portal {} ({} -> {})",
			player.getGameProfile().getName(), proxy.ship, session.portal.getUUID(),
			proxy.shipDim.location(), dest.dimension().location()
		);
	}
	
	private static void maintain(MinecraftServer server, Proxy proxy) {
		ServerPlayer player = server.getPlayerList().getPlayer(proxy.player);
		if (player == null || !player.isAlive()) {
			drop(server, proxy, "player gone");
			return;
		}
		if (player.getVehicle() != proxy.entity) {
			drop(server, proxy, "got off");
			return;
		}
		ServerLevel source = server.getLevel(proxy.shipDim);
		SubLevel ship = shipOf(source, proxy.ship);
		if (ship == null) {
			// the ship no longer exists
			player.stopRiding();
			drop(server, proxy, "ship gone");
			return;
		}
		Vec3 feet = feetOf(ship, proxy);
		// The return test uses the eyes, not the feet, and needs them RETURN_MARGIN behind the
		// plane, a wider band than CROSS_MARGIN so a rider at the plane does not flip back and
		// forth.
		if (feet.add(0, player.getEyeHeight(), 0).subtract(proxy.origin).dot(proxy.normal) < -RETURN_MARGIN) {
			// back through the portal: the seat has to come with them
			comeBack(server, proxy, player, source, feet);
			return;
		}
		// Each tick the proxy follows the rider's plot spot as the ship moves, mapped through the
		// portal.
		proxy.entity.setPos(proxy.isometry.mapPoint(feet));
	}
	
	/** Back through the portal: the player is seated on the block again. */
	private static void comeBack(MinecraftServer server, Proxy proxy, ServerPlayer player, ServerLevel source, Vec3 feet) {
		// Look is mapped back with the inverse isometry before the teleport changes the player's
		// frame.
		Vec3 look = proxy.isometry.inverse().mapVec(player.getLookAngle());
		player.removeVehicle();
		ServerTeleportationManager.of(server).forceTeleportPlayer(player, source.dimension(), feet);
		setLook(player, look);
		sit(source, proxy.seatPos, player);
		// drop runs after sit so the client's end call arrives once the player is seated again.
		drop(server, proxy, "came back through the portal with the seat");
	}
	
	/**
	 * The ship was moved to {@code dest}: riders still on its proxies are seated on the moved block again, and the
	 * proxies are dropped.
	 */
	public static void onHandedOff(ServerLevel source, ServerLevel dest, UUID shipId, IPSableBridge.Moved moved) {
		for (Proxy proxy : new ArrayList<>(BY_PLAYER.values())) {
			if (!proxy.ship.equals(shipId)) {
				continue;
			}
			ServerPlayer player = dest.getServer().getPlayerList().getPlayer(proxy.player);
			// Only players still riding this proxy are reseated; those who got off are just
			// dropped.
			if (player != null && player.getVehicle() == proxy.entity) {
				// the straddling is over: sit back down on the block, wherever it has gone
				player.removeVehicle();
				if (player.level() == dest) {
					// The seat is found by shifting its old position by the move's shift, since
					// the ship's blocks changed place in dest.
					sit(dest, proxy.seatPos.offset(moved.shift()), player);
				}
			}
			drop(dest.getServer(), proxy, "ship crossed");
		}
	}
	
	/**
	 * Seats the player on the block, or queues the sit if that fails now.
	 */
	private static void sit(ServerLevel level, BlockPos seatPos, ServerPlayer player) {
		// If sitting fails now, the sit is queued for later instead of leaving the player
		// standing.
		if (!IPShipCreateCompat.sitDown(level, seatPos, player)) {
			IPShipRiderCarry.queueSit(level.dimension(), seatPos, player.getUUID());
		}
	}
	
	private static void drop(MinecraftServer server, Proxy proxy, String reason) {
		// Both maps are cleared together; they must always hold the same proxies.
		BY_PLAYER.remove(proxy.player);
		BY_ENTITY.remove(proxy.entity.getUUID());
		IPSeatProxies.remove(proxy.entity.getUUID(), false);
		proxy.entity.discard();
		// The player is looked up again because the proxy may be dropped after they left.
		ServerPlayer player = server.getPlayerList().getPlayer(proxy.player);
		if (player != null) {
			McRemoteProcedureCall.tellClientToInvoke(player, CLIENT + "end", proxy.entity.getUUID());
		}
		LOGGER.info(
			"[IPStraddle] seat proxy of {} on ship {} ended: {}",
			player != null ? player.getGameProfile().getName() : proxy.player, proxy.ship, reason
		);
	}
	
	/**
	 * Where the rider of a seat proxy is, mapped into the proxy's dimension. Null for anything that is not a proxy or
	 * whose ship is gone.
	 */
	@Nullable
	public static Vec3 riderPosition(Entity entity) {
		Proxy proxy = BY_ENTITY.get(entity.getUUID());
		if (proxy == null || entity.getServer() == null) {
			return null;
		}
		SubLevel ship = shipOf(entity.getServer().getLevel(proxy.shipDim), proxy.ship);
		return ship == null ? null : proxy.isometry.mapPoint(feetOf(ship, proxy));
	}
	
	private static Vec3 feetOf(SubLevel ship, Proxy proxy) {
		Vector3d world = ship.logicalPose().transformPosition(new Vector3d(proxy.riderPlot.x, proxy.riderPlot.y, proxy.riderPlot.z));
		return new Vec3(world.x, world.y, world.z);
	}
	
	@Nullable
	private static SubLevel shipOf(@Nullable ServerLevel level, UUID id) {
		SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
		SubLevel ship = container == null ? null : container.getSubLevel(id);
		return ship == null || ship.isRemoved() ? null : ship;
	}
	
	private static void setLook(ServerPlayer player, Vec3 look) {
		// Yaw and pitch follow Minecraft's convention: yaw 0 faces +Z, so look (0,0,1) gives yaw
		// 0, and a downward look gives positive pitch.
		double horizontal = Math.sqrt(look.x * look.x + look.z * look.z);
		player.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
		player.setXRot((float) Math.toDegrees(Math.atan2(-look.y, horizontal)));
	}
}
