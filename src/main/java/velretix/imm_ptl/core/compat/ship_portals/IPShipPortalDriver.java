package velretix.imm_ptl.core.compat.ship_portals;

import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.animation.DeltaUnilateralPortalState;
import velretix.imm_ptl.core.portal.animation.PortalAnimationDriver;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Keeps a portal on the ship that carries it: the portal's reference state is its place in the
 * ship's plot, and each tick the driver gives the change that the ship's pose makes of it. While
 * the ship is not loaded, the last change is held.
 */
public final class IPShipPortalDriver implements PortalAnimationDriver, IPShipMount {
	final ResourceKey<Level> dimension;
	final UUID carrier;
	/** The portal's origin in the ship's plot. */
	final Vec3 plotOrigin;
	/**
	 * This is the last change computed while the ship was loaded. It is saved too, so a portal
	 * whose ship is gone stays where it was.
	 */
	private Vec3 offset;
	private DQuaternion rotation;

	public IPShipPortalDriver(ResourceKey<Level> dimension, UUID carrierId, Vec3 plotOrigin, Vec3 offset, DQuaternion rotation) {
		this.dimension = dimension;
		this.carrier = carrierId;
		this.plotOrigin = plotOrigin;
		this.offset = offset;
		this.rotation = rotation;
	}

	/** The type id under which the driver is saved with its portal and its reader is kept. */
	static final String TYPE_ID = "ip_aeronautics:ship_portal";

	/** Registers the reader of saved drivers, so that a portal loaded again follows its ship. */
	static void init() {
		// A saved driver can be read back only once its reader is in this map under TYPE_ID.
		PortalAnimationDriver.READERS.put(TYPE_ID, IPShipPortalDriver::fromTag);
	}

	/**
	 * Reads the keys toTag writes; renaming one on either side breaks loading of saved portals.
	 */
	private static IPShipPortalDriver fromTag(CompoundTag tag) {
		return new IPShipPortalDriver(
			ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("dimension"))),
			tag.getUUID("carrier"),
			Portal.readVec(tag, "plotOrigin"),
			Portal.readVec(tag, "offset"),
			Portal.readQuaternion(tag, "rotation")
		);
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public CompoundTag toTag() {
		CompoundTag tag = new CompoundTag();
		tag.putString("dimension", dimension.location().toString());
		tag.putUUID("carrier", carrier);
		Portal.writeVec(tag, "plotOrigin", plotOrigin);
		Portal.writeVec(tag, "offset", offset);
		Portal.writeQuaternion(tag, "rotation", rotation);
		return tag;
	}

	@Override
	public UUID carrier() {
		return carrier;
	}

	/** Whether the carrier ship is loaded in the portal's level now. */
	boolean carrierSeen() {
		return carrierShip() != null;
	}

	/**
	 * Any link may be missing: no running server, level not loaded, no ship container, or no ship
	 * with this id. A removed ship counts as absent.
	 */
	private @Nullable SubLevel carrierShip() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		ServerLevel level = server == null ? null : server.getLevel(dimension);
		SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
		SubLevel ship = container == null ? null : container.getSubLevel(carrier);
		return ship == null || ship.isRemoved() ? null : ship;
	}

	@Override
	public DeltaUnilateralPortalState getAnimationResult(long gameTime, float partialTicks) {
		SubLevel ship = carrierShip();
		if (ship != null) {
			// The offset is the ship pose's image of the plot origin minus that origin. For
			// example, (1000, 64, 1000) mapped to (10, 70, 5) gives an offset of (-990, 6, -995).
			Vector3d world = ship.logicalPose().transformPosition(new Vector3d(plotOrigin.x, plotOrigin.y, plotOrigin.z));
			offset = new Vec3(world.x, world.y, world.z).subtract(plotOrigin);
			Quaterniondc q = ship.logicalPose().orientation();
			// gameTime and partialTicks are not used, so each call gives the ship's current
			// logical pose.
			rotation = new DQuaternion(q.x(), q.y(), q.z(), q.w());
		}
		// Also returned when the ship is absent, using the last stored values.
		return new DeltaUnilateralPortalState(offset, rotation);
	}
}
