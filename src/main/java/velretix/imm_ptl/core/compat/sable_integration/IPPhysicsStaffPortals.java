package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffDragSessionAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffServerHandlerAccessor;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * <b>Dragging ships through portals with the Physics Staff.</b>
 * <p>
 * A player may grab a ship of another world through a chain of rigid portals, may walk
 * through a rigid portal while dragging, and a dragged ship may cross a rigid portal: in
 * each case the drag is kept and its frame is carried along. Mirrors and scaled portals end
 * the drag instead.
 * <p>
 * Not active unless both Simulated and Sable are loaded.
 */
public final class IPPhysicsStaffPortals {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private static final boolean ACTIVE =
        ModList.get().isLoaded("simulated") && ModList.get().isLoaded("sable");
    
    /**
     * Prefix of the client-side remote callables.
     */
    private static final String CLIENT =
        "velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortalsClient.RemoteCallables.";
    
    static final String LINKS = "links";
    static final String LINK_PORTAL = "portal";
    static final String LINK_DIM = "dim";
    static final String LINK_INVERSE = "inverse";
    
    /**
     * The most portals a grab may be named through.
     */
    private static final int MAX_LINKS = 2;
    
    /**
     * <b>A player's drag of a ship through portals.</b>
     *
     * @param ship      the ship dragged
     * @param playerDim the world the player drags from
     * @param frame     maps the player's world onto the ship's world
     */
    public record Grab(UUID ship, ResourceKey<Level> playerDim, IPPortalIsometry frame) {}
    
    private static final Map<UUID, Grab> GRABS = new HashMap<>();
    
    private IPPhysicsStaffPortals() {}
    
    /**
     * Drop the grabs kept for players.
     */
    public static void reset() {
        GRABS.clear();
    }
    
    /**
     * Only a portal that is neither a mirror nor scaled can carry a drag.
     */
    public static boolean isRigid(Portal portal) {
        // The scale must be 1 within 1e-6, for example 1.0000005 passes and 0.999 does not, so the
        // frame is a pure rotation and translation.
        return !(portal instanceof Mirror) && Math.abs(portal.getScale() - 1.0) < 1.0E-6;
    }
    
    /**
     * The player's grab, if it is one of this ship.
     */
    @Nullable
    private static Grab grabOf(UUID player, UUID ship) {
        Grab grab = GRABS.get(player);
        // A grab of a different ship counts as none, so a stale grab never maps a new drag.
        return grab != null && grab.ship().equals(ship) ? grab : null;
    }
    
    /**
     * <b>The world the ship of a drag is in</b>, or null when the drag cannot reach it from
     * where the player stands.
     */
    @Nullable
    public static ServerLevel dragLevel(ServerPlayer player, UUID ship) {
        ServerLevel own = player.serverLevel();
        Grab grab = grabOf(player.getUUID(), ship);
        if (grab == null) {
            // Without a grab, the ship must be in the player's own world.
            return hasShip(own, ship) ? own : null;
        }
        // A grab holds only while the player stays in the world it was made from; elsewhere the
        // ship cannot be reached.
        if (!own.dimension().equals(grab.playerDim())) {
            return null;
        }
        return levelOf(player.server, ship);
    }
    
    /**
     * <b>The rotation the hold turns the ship by</b>, carried through the grab's portals.
     */
    public static Quaterniondc dragOrientation(ServerPlayer player, UUID ship, Quaterniondc orientation) {
        Grab grab = grabOf(player.getUUID(), ship);
        // The portal rotation is applied after the hold's orientation, turning it into the ship's
        // world.
        return grab == null ? orientation : new Quaterniond(grab.frame().rotation()).mul(orientation);
    }
    
    /**
     * <b>The plot anchor of a drag already running on this ship</b>, kept instead of the new one.
     */
    public static Vector3dc dragAnchor(
        PhysicsStaffServerHandler handler, UUID player, UUID ship, Vector3dc anchor
    ) {
        Object session = sessions(handler).get(player);
        // Only a running session on the same ship keeps its anchor, so a re-grab does not jump the
        // ship.
        if (session instanceof IPPhysicsStaffDragSessionAccessor drag
            && drag.ip_getSubLevel().getUniqueId().equals(ship)) {
            return new Vector3d(drag.ip_getPlotAnchor());
        }
        return anchor;
    }
    
    /**
     * <b>The handler of the world the ship is in</b>, falling back to the own one.
     */
    public static PhysicsStaffServerHandler lockHandler(
        ServerPlayer player, UUID ship, PhysicsStaffServerHandler own
    ) {
        // A ship in the player's own world keeps the handler given, and a ship found nowhere also
        // falls back to it.
        if (hasShip(player.serverLevel(), ship)) {
            return own;
        }
        ServerLevel level = levelOf(player.server, ship);
        return level == null ? own : PhysicsStaffServerHandler.get(level);
    }
    
    /**
     * Stop any dragging a player has going, in any world.
     */
    public static void stopDragging(MinecraftServer server, UUID player) {
        // Every world is checked, since a drag through portals lives in the handler of the ship's
        // world, not the player's.
        for (ServerLevel level : server.getAllLevels()) {
            PhysicsStaffServerHandler handler = PhysicsStaffServerHandler.get(level);
            if (sessions(handler).containsKey(player)) {
                handler.stopDragging(player);
            }
        }
    }
    
    /**
     * @return the player doing the drag: the own one without a grab, otherwise the player
     *         found on the server if still in the world the grab was made from, else null
     */
    @Nullable
    public static Player dragPlayer(
        ServerLevel level, UUID player, UUID ship, @Nullable Player own
    ) {
        Grab grab = grabOf(player, ship);
        if (grab == null) {
            return own;
        }
        ServerPlayer there = level.getServer().getPlayerList().getPlayer(player);
        // A player who left the grab's world gets null, so the drag does not use a player whose
        // frame no longer applies.
        return there != null && there.level().dimension().equals(grab.playerDim()) ? there : null;
    }
    
    /**
     * <b>Map a drag's goal through the grab's portals, in place.</b>
     */
    public static void mapGoal(UUID player, UUID ship, Vector3d goal) {
        Grab grab = grabOf(player, ship);
        if (grab != null) {
            Vec3 mapped = grab.frame().mapPoint(new Vec3(goal.x, goal.y, goal.z));
            goal.set(mapped.x, mapped.y, mapped.z);
        }
    }
    
    /**
     * <b>The drag is over.</b>
     */
    public static void onDragRemoved(UUID player, UUID ship) {
        if (grabOf(player, ship) != null) {
            // The grab is removed only when it belongs to this ship, so ending another drag keeps
            // a newer grab.
            GRABS.remove(player);
        }
    }
    
    /**
     * <b>The player went through a portal.</b>
     * <p>
     * A drag made from the world the player left follows through a rigid portal: the grab's
     * frame is carried and the player-relative goal turned with the portal. Otherwise the
     * drag is stopped.
     */
    public static void onPlayerTeleported(ServerPlayer player, ResourceKey<Level> from, Portal portal) {
        if (!ACTIVE) {
            return;
        }
        PhysicsStaffServerHandler dragging = null;
        IPPhysicsStaffDragSessionAccessor drag = null;
        for (ServerLevel level : player.server.getAllLevels()) {
            PhysicsStaffServerHandler handler = PhysicsStaffServerHandler.get(level);
            if (sessions(handler).get(player.getUUID()) instanceof IPPhysicsStaffDragSessionAccessor session) {
                dragging = handler;
                drag = session;
                break;
            }
        }
        if (drag == null) {
            // No session anywhere means any stored grab is stale and is dropped.
            GRABS.remove(player.getUUID());
            return;
        }
        UUID ship = drag.ip_getSubLevel().getUniqueId();
        Grab grab = grabOf(player.getUUID(), ship);
        // Without a stored grab the drag is of a ship in the player's own world, taken as an
        // identity frame from the world left so the rigid case below can extend it.
        if (grab == null) {
            //a drag of the own world
            grab = new Grab(ship, from, IPPortalIsometry.IDENTITY);
        }
        // Only a drag made from the world the player left can follow; a grab made elsewhere no
        // longer lines up with the portal, and a scaled portal or mirror has no rigid frame to
        // carry.
        if (isRigid(portal) && grab.playerDim().equals(from)) {
            IPPortalIsometry face = IPPortalIsometry.of(portal);
            // The new frame maps the world the player now stands in onto the ship's world: first
            // back through the portal just crossed, then the old frame. The grab's world becomes
            // the portal's destination, so dragLevel and dragPlayer accept the player there.
            GRABS.put(player.getUUID(), new Grab(ship, portal.getDestDim(), face.inverse().then(grab.frame())));
            // The goal relative to the player is turned in place, so the ship keeps the same
            // bearing from the player as seen through the portal.
            face.rotation().transform(drag.ip_getPlayerRelativeGoal());
            LOGGER.info("[IPStaff] {} went through portal {} ({} -> {}) while dragging ship {}",
                player.getGameProfile().getName(), portal.getUUID(),
                from.location(), portal.getDestDim().location(), ship
            );
            return;
        }
        LOGGER.info("[IPStaff] {} went through portal {} while dragging ship {}: drag ended ({})",
            player.getGameProfile().getName(), portal.getUUID(), ship,
            isRigid(portal) ? "not in the drag's world" : "scaled or mirror portal"
        );
        dragging.stopDragging(player.getUUID());
    }
    
    /**
     * <b>A dragged ship went through a portal.</b> Through a rigid portal the drag is moved
     * to the handler of the ship's new world, its anchor shifted and its orientation turned
     * with the portal, and the client is told. Otherwise the drag is stopped.
     */
    public static void onShipMoved(
        ServerLevel src, ServerLevel dst, UUID shipId, Portal portal,
        IPSableBridge.Moved moved
    ) {
        if (!ACTIVE) {
            return;
        }
        PhysicsStaffServerHandler from = PhysicsStaffServerHandler.get(src);
        // The sessions are copied first because stopDragging removes entries from the map while it
        // is being walked.
        for (Map.Entry<UUID, Object> entry : new ArrayList<>(sessions(from).entrySet())) {
            if (!(entry.getValue() instanceof IPPhysicsStaffDragSessionAccessor drag)) {
                continue;
            }
            if (!drag.ip_getSubLevel().getUniqueId().equals(shipId)) {
                continue;
            }
            UUID player = entry.getKey();
            ServerPlayer there = src.getServer().getPlayerList().getPlayer(player);
            Grab grab = grabOf(player, shipId);
            // A player who is offline or a portal that is not rigid ends the drag, since there is
            // nobody to follow or no frame to carry.
            if (there == null || !isRigid(portal)) {
                from.stopDragging(player);
                continue;
            }
            IPPortalIsometry face = IPPortalIsometry.of(portal);
            Vector3d relative = new Vector3d(drag.ip_getPlayerRelativeGoal());
            // The plot anchor moves by the same shift the ship's plot moved by, so it stays on the
            // same spot of the ship.
            Vector3d anchor = new Vector3d(drag.ip_getPlotAnchor())
                .add(moved.shift().getX(), moved.shift().getY(), moved.shift().getZ());
            Quaterniond orientation = new Quaterniond(face.rotation())
                .mul(drag.ip_getOrientation());
            // The frame keeps the world the player drags from and appends the crossed portal, so
            // player points now land in the ship's new world.
            Grab newGrab = new Grab(
                shipId, grab != null ? grab.playerDim() : there.level().dimension(),
                (grab != null ? grab.frame() : IPPortalIsometry.IDENTITY).then(face)
            );
            // The old session is stopped before the new handler starts one, and the grab is stored
            // afterwards, because stopping may report the drag removed, and onDragRemoved would
            // then drop a grab already put.
            from.stopDragging(player);
            PhysicsStaffServerHandler.get(dst).drag(player, shipId, relative, anchor, orientation);
            GRABS.put(player, newGrab);
            Quaterniondc out = face.rotation();
            McRemoteProcedureCall.tellClientToInvoke(there,
                CLIENT + "onShipMoved",
                shipId, dst.dimension(), moved.shift(), face.origin(), face.dest(),
                new DQuaternion(out.x(), out.y(), out.z(), out.w())
            );
            LOGGER.info("[IPStaff] {}'s drag of ship {} follows it to {}",
                there.getGameProfile().getName(), shipId, dst.dimension().location()
            );
        }
    }
    
    private static Map<UUID, Object> sessions(PhysicsStaffServerHandler handler) {
        return ((IPPhysicsStaffServerHandlerAccessor) handler).ip_getDraggingSessions();
    }
    
    private static boolean hasShip(ServerLevel level, UUID ship) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel sub = container == null ? null : container.getSubLevel(ship);
        // A sub-level that is marked removed counts as absent.
        return sub != null && !sub.isRemoved();
    }
    
    @Nullable
    private static ServerLevel levelOf(MinecraftServer server, UUID ship) {
        for (ServerLevel level : server.getAllLevels()) {
            if (hasShip(level, ship)) {
                return level;
            }
        }
        return null;
    }
    
    /**
     * <b>The portal, wherever it is kept.</b> Ordinary portals are entities, global portals
     * are kept in the world's global portal storage.
     */
    @Nullable
    private static Portal findPortal(ServerLevel world, UUID id) {
        Entity entity = world.getEntity(id);
        if (entity instanceof Portal portal) {
            return portal;
        }
        // Portals that are not entities are searched in the world's global portal storage.
        for (Portal portal : GlobalPortalStorage.get(world).data) {
            if (portal.getUUID().equals(id)) {
                return portal;
            }
        }
        return null;
    }
    
    /**
     * <b>The frame a chain's portals carry the player's world onto the ship's world</b>, or
     * null when a portal is missing or not rigid, or the chain does not lead from the
     * player's world to the ship's.
     */
    @Nullable
    private static IPPortalIsometry resolve(
        ServerPlayer player, ServerLevel shipLevel, ListTag links
    ) {
        ResourceKey<Level> at = player.level().dimension(); //where the chain began
        IPPortalIsometry frame = IPPortalIsometry.IDENTITY;
        for (int i = 0; i < links.size(); i++) {
            CompoundTag link = links.getCompound(i);
            // A missing or unparsable world name leaves the level null, and the link then fails as
            // a missing portal.
            ResourceLocation dimId = ResourceLocation.tryParse(link.getString(LINK_DIM));
            ServerLevel level = dimId == null
                ? null
                : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
            Portal portal = level == null || !link.hasUUID(LINK_PORTAL)
                ? null : findPortal(level, link.getUUID(LINK_PORTAL));
            if (portal == null || !isRigid(portal)) {
                return null;
            }
            // An inverse link is one crossed from the destination side: the chain must currently
            // be in the portal's destination world, and afterwards it stands in the world holding
            // the portal.
            if (link.getBoolean(LINK_INVERSE)) {
                //entered from the other side: the world it left is the one it leads to
                if (!portal.getDestDim().equals(at)) {
                    return null;
                }
                frame = frame.then(IPPortalIsometry.of(portal).inverse());
                at = level.dimension();
            } else {
                if (!level.dimension().equals(at)) {
                    return null;
                }
                frame = frame.then(IPPortalIsometry.of(portal));
                at = portal.getDestDim();
            }
        }
        // The chain counts only if it ends in the ship's world; a chain of links that each connect
        // but end elsewhere gives null.
        return at.equals(shipLevel.dimension()) ? frame : null;
    }
    
    /**
     * The server's side of a drag through portals: the client names the portals, the server
     * keeps the grab.
     */
    public static final class RemoteCallables {
        private RemoteCallables() {}
        
        /**
         * <b>A grab through portals: keep the frame of the portals named.</b> Any earlier
         * grab of the player is dropped first.
         */
        public static void grab(
            ServerPlayer player, UUID ship, ResourceKey<Level> shipDim, CompoundTag chain
        ) {
            if (!ACTIVE) {
                return;
            }
            // The earlier grab is dropped before any check, so a refused request also leaves the
            // player without a grab.
            GRABS.remove(player.getUUID());
            ListTag links = chain.getList(LINKS, Tag.TAG_COMPOUND);
            // An empty chain would be a drag within the own world, needing no grab; chains longer
            // than MAX_LINKS are refused.
            if (links.isEmpty() || links.size() > MAX_LINKS) {
                return;
            }
            ServerLevel shipLevel = player.server.getLevel(shipDim);
            // The ship must be in the world the client named; otherwise the chain is not resolved
            // at all.
            IPPortalIsometry frame = shipLevel == null || !hasShip(shipLevel, ship)
                ? null : resolve(player, shipLevel, links);
            if (frame == null) {
                LOGGER.info("[IPStaff] {} cannot drag ship {} of {} through the portals named: they do not lead there",
                    player.getGameProfile().getName(), ship, shipDim.location()
                );
                return;
            }
            GRABS.put(player.getUUID(), new Grab(ship, player.level().dimension(), frame));
            LOGGER.info("[IPStaff] {} drags ship {} of {} from {} through {} portal(s)",
                player.getGameProfile().getName(), ship, shipDim.location(),
                player.level().dimension().location(), links.size()
            );
        }
    }
}
