/*
 * Lets the physics staff reach and drag ships seen through rigid portals, on the client side,
 * using static state shared by every method. A pick (pick, or hoverPick once per frame) goes
 * through pickFor, which may replace vanilla's hit with a ship hit plus an isometry frame and a
 * chain of portal links. onDragStarted turns the current pick into a Drag and sends the chain to
 * the server's "grab" callable. Server move messages arrive in RemoteCallables.onShipMoved, and
 * tick later rebuilds the drag session once the ship shows up in its new dimension. The beam, aim,
 * particle and selection helpers all map positions through the drag's frame or the last pick's
 * frame.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler.ClientDragSession;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffBeamAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPPhysicsStaffClientHandlerAccessor;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddlePick;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.PortalUtils;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;
import velretix.q_misc_util.api.McRemoteProcedureCallClient;
import velretix.q_misc_util.my_util.DQuaternion;
import velretix.q_misc_util.my_util.Plane;
import velretix.q_misc_util.my_util.RayTraceResult;

/**
 * Client side of the physics staff across portals: picks ships seen
 * through portals, keeps the drag going as the ship moves through
 * portals, and draws the beam across rigid portals.
 */
public final class IPPhysicsStaffPortalsClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Prefix of the server's remote callable names; onDragStarted appends "grab" to it.
     */
    private static final String SERVER = "velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffPortals.RemoteCallables.";

    /**
     * Number of consecutive removed reports isDragLost tolerates while no move message has
     * arrived.
     */
    private static final int MOVE_MESSAGE_GRACE_TICKS = 10;

    /** Ticks to wait for a moved ship to show up in its new dimension. */
    private static final int MOVED_SHIP_TIMEOUT_TICKS = 100;

    /** The ship found by the latest pick, if it was picked through a portal. */
    @Nullable
    private static Picked picked;
    /** The pick at the last item use; the beam keeps using its frame. */
    @Nullable
    private static Picked lastPicked;

    /**
     * Current drag, or null; replaced by each onDragStarted and cleared by tick once the handler's
     * session is no longer this drag's session.
     */
    private static @Nullable Drag drag;

    /** The pick result cached for the current frame. */
    private static @Nullable PickResult hover;

    /**
     * Frame index the cached hover belongs to; -1 matches no frame before the first hoverPick.
     */
    private static int hoverFrame = -1;

    /**
     * Beam start recorded outside portal rendering, so the beam drawn inside a portal view still
     * starts at the player's real position.
     */
    @Nullable
    private static Vec3 beamStart;

    /**
     * hit is what the staff sees; picked is null whenever vanilla's hit (or a miss) is kept.
     */
    private record PickResult(HitResult hit, @Nullable Picked picked) {}

    /**
     * frame maps the player's world to the ship's world (unmapPoint goes back), and chain holds a
     * "links" list of portal link compounds for the server.
     */
    private record Picked(
        ClientSubLevel ship,
        BlockHitResult hit,
        IPPortalIsometry frame,
        CompoundTag chain
    ) {}

    /**
     * State of the local player's current staff drag.
     */
    private static final class Drag {
        /**
         * Replaced by tick with a session on the moved ship once it appears in its new dimension.
         */
        ClientDragSession session;
        /**
         * Kept as a UUID because the ship object changes when it moves between dimensions.
         */
        final UUID ship;
        /**
         * tick marks the drag lost when the player is found in any other dimension.
         */
        ResourceKey<Level> playerDim;
        /**
         * unmapPoint on this frame brings ship-world points into the player's world.
         */
        IPPortalIsometry frame;
        /** Dimension the ship was moved to, until it shows up there. */
        @Nullable
        ResourceKey<Level> movedTo;
        /**
         * Composed isometries of moves not yet applied; folded into frame only when the moved ship
         * appears.
         */
        @Nullable
        IPPortalIsometry pendingMove;
        /**
         * Accumulated block offset of the ship's plot position, added to the drag anchor and beam
         * end when the ship reappears.
         */
        BlockPos shift = BlockPos.ZERO;
        /**
         * Ticks spent waiting for the moved ship; reset by every move message.
         */
        int waited;
        /** Consecutive checks the ship has been reported removed. */
        int removedFor;
        /**
         * Once set it stays set, and isDragLost then reports true.
         */
        boolean lost;

        Drag(ClientDragSession session, UUID ship, ResourceKey<Level> playerDim, IPPortalIsometry frame) {
            this.session = session;
            this.ship = ship;
            this.playerDim = playerDim;
            this.frame = frame;
        }
    }


    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private IPPhysicsStaffPortalsClient() {
    }

    /**
     * The staff's pick, preferring a ship seen through a portal.
     * {@code own} is vanilla's pick.
     */
    public static HitResult pick(LocalPlayer player, HitResult own) {
        // Stores the pick so pickedShip and onDragStarted can use it.
        PickResult result = pickFor(player, own, 1f);
        picked = result.picked();
        return result.hit();
    }

    /** Computed once per frame and cached. */
    public static HitResult hoverPick(LocalPlayer player, float partialTick, Supplier<HitResult> own) {
        // The first call in a frame fixes the result, including its partialTick, for the rest of
        // that frame.
        if (hover == null || hoverFrame != RenderStates.frameIndex) {
            hover = pickFor(player, own.get(), partialTick);
            hoverFrame = RenderStates.frameIndex;
        }
        return hover.hit();
    }

    /** The hovered ship to show in the given level, or null. */
    @Nullable
    public static SubLevel hoverShip(Level level, @Nullable SubLevel own) {
        // Without a portal pick, own is shown only in the player's own level, or anywhere if there
        // is no player.
        PickResult hit = hover;
        if (hit == null || hit.picked() == null) {
            LocalPlayer player = Minecraft.getInstance().player;
            return player == null || player.level() == level ? own : null;
        }
        return isShown(hit.picked().ship(), level) ? hit.picked().ship() : null;
    }

    /**
     * Compares three candidates by distance from the eye: vanilla's hit, a far half of a
     * straddling ship, and a ship behind a rigid portal, keeping the nearest one that resolves to
     * a ship.
     */
    private static PickResult pickFor(LocalPlayer player, HitResult own, float partialTick) {
        // A non-client level gets vanilla's hit back unchanged.
        if (!(player.level() instanceof ClientLevel level)) {
            return new PickResult(own, null);
        }
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 end = eye.add(player.getViewVector(partialTick).scale(PhysicsStaffItem.RANGE));
        // A hit on a portal placeholder block counts as a miss, so the portal surface never hides
        // ships behind it.
        boolean ownMissed = own.getType() == HitResult.Type.MISS
            || own instanceof BlockHitResult block
            && level.getBlockState(block.getBlockPos()).getBlock() == PortalPlaceholderBlock.instance;
        // Vanilla's hit location may lie in plot space, so it is converted to world coordinates
        // before measuring.
        double limit = ownMissed ? Double.POSITIVE_INFINITY
            : eye.distanceTo(IPShipBlockInteraction.toWorld(level, own.getLocation()));
        Picked best = null;

        // A ship straddling a portal in this level, hit on its far half.
        IPStraddlePick.Hit far = IPStraddlePick.nearest(level, eye, end, partialTick, false);
        // The far half wins only when it is nearer than vanilla's hit; if it resolves to no ship,
        // limit keeps vanilla's distance.
        if (far != null && far.distance() < limit) {
            best = picked(far, IPPortalIsometry.IDENTITY, new ListTag());
            if (best != null) limit = far.distance();
        }

        // Only visible rigid portals are followed.
        Optional<Pair<Portal, RayTraceResult>> through = PortalUtils.raytracePortals(
            level, eye, end, true,
            p -> p.isVisible() && IPPhysicsStaffPortals.isRigid(p)
        );
        // The portal must lie nearer than the best hit so far, whether that is vanilla's hit or
        // the far half.
        if (through.isPresent()
            && eye.distanceTo(through.get().getSecond().hitPos()) < limit) {
            Picked behind = pickBehind(player, level, through.get().getFirst(), through.get().getSecond().hitPos(), end, partialTick);
            // A ship behind the portal replaces a far half found earlier, because the portal was
            // already nearer than that far half.
            if (behind != null) {
                best = behind;
            }
            else if (best == null) {
                // Nothing behind the rigid portal: report a miss rather
                // than the portal itself.
                return new PickResult(BlockHitResult.miss(
                    end, Direction.getNearest(end.x - eye.x, end.y - eye.y, end.z - eye.z), BlockPos.containing(end)
                ), null);
            }
        }
        // Falls back to vanilla's hit when no candidate resolved to a ship.
        return best != null ? new PickResult(best.hit(), best) : new PickResult(own, null);
    }

    @Nullable
    public static ClientSubLevel pickedShip(@Nullable ClientSubLevel own) {
        // A portal pick overrides the handler's own ship until afterItemUsed clears it.
        return picked != null ? picked.ship() : own;
    }

    public static void afterItemUsed() {
        // The beam keeps drawing in this pick's frame after picked is cleared, so the next use
        // needs a fresh pick.
        lastPicked = picked;
        picked = null;
    }

    // Looks for a ship behind the portal, in front of the terrain there.

    @Nullable
    private static Picked pickBehind(
        LocalPlayer player, ClientLevel level,
        Portal portal, Vec3 portalHit, Vec3 end, float partialTick
    ) {
        // A destination world the client has not loaded gives no pick.
        ClientLevel dest = ClientWorldLoader.getOptionalWorld(portal.getDestDim());
        if (dest == null) {
            return null;
        }
        // The ray continues from the portal hit to the transformed end point, so its total length
        // stays the staff's range.
        Vec3 from = portal.transformPoint(portalHit);
        Vec3 to = portal.transformPoint(end);
        ClipContext terrainRay = new ClipContext(
            from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player
        );
        ((ClipContextExtension) terrainRay).sable$setSubLevelIgnoring(ship -> true);
        // Sub-levels are ignored here, so this finds only terrain that could block the ship.
        BlockHitResult terrain = dest.clip(terrainRay);
        double toTerrain = terrain.getType() == HitResult.Type.MISS
            ? Double.POSITIVE_INFINITY : from.distanceTo(terrain.getLocation());

        IPStraddlePick.Hit behind = IPStraddlePick.nearest(dest, from, to, partialTick, true);
        // A ship exactly as far away as the terrain also counts as blocked.
        if (behind == null || behind.distance() >= toTerrain) {
            // Terrain in front of the ship blocks it.
            return null;
        }
        ListTag chain = new ListTag();
        // The first link names the entered portal in the player's dimension, followed forwards
        // (inverse false).
        chain.add(link(portal.getUUID(), level.dimension(), false));
        return picked(behind, IPPortalIsometry.of(portal), chain);
    }

    @Nullable
    private static Picked picked(IPStraddlePick.Hit hit, IPPortalIsometry before, ListTag chain) {
        // The ship may live in yet another dimension when the hit was on the far half of a
        // straddling ship.
        ClientLevel shipLevel = ClientWorldLoader.getOptionalWorld(hit.target().dimension());
        SubLevel ship = shipLevel == null ? null
            : IPStraddleCut.shipAt(shipLevel, hit.target().hit().getBlockPos());
        // No loaded level, no ship at the hit block, or a non-client ship all give null.
        if (!(ship instanceof ClientSubLevel clientShip)) {
            return null;
        }
        IPPortalIsometry frame = before;
        // For a far half, the frame gets the inverse of that portal's isometry appended and the
        // chain gets an inverse link; for example pickFor passes IDENTITY and an empty list,
        // giving frame = far isometry inverse and one link.
        if (hit.farHalf() != null) {
            frame = frame.then(hit.farHalf().isometry().inverse());
            chain.add(link(hit.farHalf().portal(), shipLevel.dimension(), true));
        }
        CompoundTag tag = new CompoundTag();
        tag.put("links", chain);
        return new Picked(clientShip, hit.target().hit(), frame, tag);
    }

    /**
     * Serializes one portal hop as its UUID, the dimension id string it lives in, and whether it
     * is crossed backwards.
     */
    private static CompoundTag link(UUID portal, ResourceKey<Level> portalDim, boolean inverse) {
        CompoundTag link = new CompoundTag();
        link.putUUID("portal", portal);
        link.putString("dim", portalDim.location().toString());
        link.putBoolean("inverse", inverse);
        return link;
    }

    /**
     * Starts tracking a drag: a null session clears it, and otherwise the grab is always reported
     * to the server.
     */
    public static void onDragStarted(
        @Nullable ClientDragSession session, SubLevel ship, LocalPlayer player
    ) {
        if (session == null) {
            drag = null;
            return;
        }
        // The portal frame applies only when the picked ship is the very object being dragged;
        // otherwise the drag uses IDENTITY.
        Picked across = picked != null && picked.ship() == ship ? picked : null;
        IPPortalIsometry frame = across != null ? across.frame() : IPPortalIsometry.IDENTITY;
        drag = new Drag(session, ship.getUniqueId(), player.level().dimension(), frame);

        CompoundTag chain = new CompoundTag();
        if (across != null) {
            // The ship is seen through a portal, so measure the distance
            // and orientation in the player's frame.
            Vec3 anchor = ship.logicalPose().transformPosition(
                JOMLConversion.toMojang(session.dragLocalAnchor())
            );
            session.setDistance(Math.clamp(
                player.getEyePosition().distanceTo(frame.unmapPoint(anchor)),
                2.0,
                PhysicsStaffItem.RANGE
            ));
            // Premultiplying by the conjugate of the frame rotation expresses the held orientation
            // in the player's frame.
            session.dragOrientation().premul(new Quaterniond(frame.rotation()).conjugate());
            // Reads the list of link compounds.
            chain.put("links", across.chain().getList("links", Tag.TAG_COMPOUND));
            LOGGER.info("[IPStaff] dragging ship {} of {} across a portal",
                ship.getUniqueId(), ship.getLevel().dimension().location());
        }

        // Sent for every drag; the chain compound is empty when the ship was not picked across a
        // portal.
        McRemoteProcedureCallClient.tellServerToInvoke(
            SERVER + "grab",
            ship.getUniqueId(),
            ship.getLevel().dimension(),
            chain
        );
    }

    /**
     * Runs each client tick: drops stale drags, flags a dimension change, and once a moved ship
     * appears, rebuilds the session on it.
     */
    public static void tick(PhysicsStaffClientHandler handler) {
        Drag current = drag;
        if (current == null) {
            return;
        }
        // The handler ended or replaced the session, so this drag is forgotten.
        if (handler.getDragSession() != current.session) {
            drag = null;
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        // A dimension change not accounted for by onPlayerTeleported loses the drag.
        if (player == null || !player.level().dimension().equals(current.playerDim)) {
            current.lost = true;
            return;
        }
        if (current.movedTo == null) {
            return;
        }

        ClientLevel level = ClientWorldLoader.getOptionalWorld(current.movedTo);
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        SubLevel moved = container == null ? null : container.getSubLevel(current.ship);
        // Until the ship appears, each tick counts toward the timeout; after 100 ticks without it
        // the drag is lost.
        if (moved == null || moved.isRemoved()) {
            if (++current.waited > MOVED_SHIP_TIMEOUT_TICKS) {
                LOGGER.info("[IPStaff] ship {} never showed up in {}; drag ended",
                    current.ship, current.movedTo.location());
                current.lost = true;
            }
            return;
        }

        ClientDragSession old = current.session;
        // The anchor is shifted by the accumulated plot offset, since the ship's blocks now sit at
        // a new plot position.
        Vector3d anchor = new Vector3d(old.dragLocalAnchor())
            .add(current.shift.getX(), current.shift.getY(), current.shift.getZ());
        ClientDragSession next = new ClientDragSession(
            moved, anchor, old.dragOrientation(), old.distance()
        );
        ((IPPhysicsStaffClientHandlerAccessor) handler).ip_setDragSession(next);

        // Shift the local player's beam end along with the ship's new plot position.
        LocalPlayer self = Minecraft.getInstance().player;
        if (self != null
            && ((IPPhysicsStaffClientHandlerAccessor) handler)
            .ip_getBeams().get(self.getUUID()) instanceof IPPhysicsStaffBeamAccessor beam) {
            // Current, previous and server ends all shift by the same offset, so the beam's
            // interpolation does not jump.
            Vec3 shift = Vec3.atLowerCornerOf(current.shift);
            beam.ip_setEnd(beam.ip_getEnd().add(shift));
            beam.ip_setPreviousEnd(beam.ip_getPreviousEnd().add(shift));
            beam.ip_setServerEnd(beam.ip_getServerEnd().add(shift));
        }

        current.session = next;
        if (current.pendingMove != null) {
            // Pending moves are folded into the frame only now, so the frame changes together with
            // the session.
            current.frame = current.frame.then(current.pendingMove);
            current.pendingMove = null;
        }
        // Clearing these ends the wait; removedFor restarts so the new ship gets a fresh grace
        // period.
        current.movedTo = null;
        current.shift = BlockPos.ZERO;
        current.removedFor = 0;
    }

    /**
     * Whether the dragged ship counts as lost. A removed ship gets a few
     * ticks of grace in case its move message is still on the way.
     */
    public static boolean isDragLost(SubLevel ship, boolean removed) {
        // Ships other than the dragged one keep the caller's removed flag.
        Drag current = drag;
        if (current == null || !ship.getUniqueId().equals(current.ship)) {
            return removed;
        }
        if (current.lost) {
            return true;
        }
        if (!removed) {
            current.removedFor = 0;
            return false;
        }
        // For example, 11 consecutive removed reports with no move message pending lose the drag;
        // while a move is pending, tick's timeout decides instead.
        return current.movedTo == null && ++current.removedFor > MOVE_MESSAGE_GRACE_TICKS;
    }

    /**
     * Called after the local player passes a portal: a non-rigid portal loses the drag, while a
     * rigid one updates the frame, dimension and orientation.
     */
    public static void onPlayerTeleported(Portal portal) {
        Drag current = drag;
        if (current == null) {
            return;
        }
        if (!IPPhysicsStaffPortals.isRigid(portal)) {
            current.lost = true;
            return;
        }
        IPPortalIsometry through = IPPortalIsometry.of(portal);
        // The inverse of the crossed portal is applied before the old frame, because the player's
        // side of the chain changed.
        current.frame = through.inverse().then(current.frame);
        current.playerDim = portal.getDestDim();
        // The orientation gets the portal's rotation, the opposite direction to the conjugate
        // applied in onDragStarted.
        current.session.dragOrientation().premul(through.rotation());
    }

    /**
     * The ship the local player's beam is attached to.
     */
    @Nullable
    public static ClientSubLevel beamShip(UUID owner, @Nullable ClientSubLevel own) {
        // Other players' beams are left alone.
        if (!isLocalPlayer(owner)) {
            return own;
        }
        Drag current = drag;
        if (current != null) {
            // During a drag the beam follows the session's ship, hidden only when that ship is
            // both removed and lost.
            return current.session.dragSubLevel() instanceof ClientSubLevel ship
                && !(ship.isRemoved() && current.lost) ? ship : null;
        }
        if (lastPicked != null) {
            // After an item use without a drag, the last pick's ship is used until it is removed.
            return lastPicked.ship().isRemoved() ? null : lastPicked.ship();
        }
        return own;
    }

    @Nullable
    public static Player beamPlayer(UUID owner, @Nullable Player own) {
        // Inside portal rendering a missing player is replaced by the local player, but only when
        // a beam frame exists.
        if (own == null && PortalRendering.isRendering()
            && isLocalPlayer(owner) && beamFrame() != null) {
            return Minecraft.getInstance().player;
        }
        return own;
    }

    @Nullable
    public static Vec3[] beamSegment(UUID owner, Vec3 start, Vec3 end) {
        // Other players' beams are drawn unchanged.
        if (!isLocalPlayer(owner)) {
            return new Vec3[]{start, end};
        }
        IPPortalIsometry frame = beamFrame();
        // The beam end lives in the ship's world, so it is mapped back into the player's world.
        Vec3 seen = frame == null ? end : frame.unmapPoint(end);
        if (!PortalRendering.isRendering()) {
            beamStart = start;
            return new Vec3[]{start, seen};
        }
        // Inside portal rendering the beam is drawn only in the first portal layer.
        if (frame == null || PortalRendering.getPortalLayer() != 1) {
            return null;
        }
        // Map the beam from the outer world into the rendering portal's destination.
        Vec3 from = beamStart != null ? beamStart : start;
        Portal portal = PortalRendering.getRenderingPortal();
        // Only a beam that actually crosses the rendering portal is drawn through it.
        if (portal.rayTrace(from, seen) == null) {
            return null;
        }
        return new Vec3[]{portal.transformPoint(from), portal.transformPoint(seen)};
    }

    /**
     * The frame the beam is drawn in: the drag's, else the last pick's.
     */
    @Nullable
    private static IPPortalIsometry beamFrame() {
        // A drag's frame takes precedence over the last pick's.
        return drag != null ? drag.frame : lastPicked != null ? lastPicked.frame() : null;
    }

    // Maps the aim point into the player's world, in place.

    public static Vector3d aimPoint(Vector3d point) {
        // Without a drag the point is returned untouched; with one the same vector is overwritten
        // and returned.
        Drag current = drag;
        if (current == null) {
            return point;
        }
        Vec3 seen = current.frame.unmapPoint(new Vec3(point.x, point.y, point.z));
        return point.set(seen.x, seen.y, seen.z);
    }

    /**
     * Whether a ship's lock icon is hidden because it is clipped away by
     * the rendering portal or a portal lies between the camera and the ship.
     */
    public static boolean hidesLockIcon(SubLevel ship) {
        // Only client ships can be hidden.
        if (!(ship instanceof ClientSubLevel clientShip)) {
            return false;
        }
        Vector3dc position = clientShip.renderPose().position();
        Vec3 pos = new Vec3(position.x(), position.y(), position.z());
        if (PortalRendering.isRendering()) {
            // Hidden behind the clipping plane of the rendering portal.
            Plane plane = PortalRendering.getActiveClippingPlane();
            // A ship on the negative side of the active clipping plane is clipped away; no plane
            // means not hidden.
            return plane != null && !plane.isPointOnPositiveSide(pos);
        }
        // Hidden when a visible portal lies between the camera and the ship.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Any visible portal hit between the camera and the ship's render position hides the icon.
        return PortalUtils.raytracePortals(ship.getLevel(), camera, pos, true, Portal::isVisible).isPresent();
    }

    /**
     * Maps a point in the ship's world into the player's world.
     */
    public static Vec3 toPlayerWorld(SubLevel ship, Vec3 point) {
        // Ships with no known frame keep the point unchanged.
        IPPortalIsometry frame = frameOf(ship);
        return frame == null ? point : frame.unmapPoint(point);
    }

    /**
     * Particle position in the given level; unchanged when the ship is
     * in that level or has no portal frame.
     */
    public static Vec3 particlePos(SubLevel ship, Level level, Vec3 plotPos) {
        // Otherwise the plot position is first placed in the ship's world by its logical pose and
        // then mapped into the player's world.
        return ship.getLevel() == level || frameOf(ship) == null
            ? plotPos : toPlayerWorld(ship, ship.logicalPose().transformPosition(plotPos));
    }

    public static boolean hidesHoverBox(@Nullable Level level) {
        Drag current = drag;
        // While dragging, the hover box is hidden in a null level or in any level where the
        // dragged ship is not shown.
        return current != null && (level == null || !isShown(current.session.dragSubLevel(), level));
    }

    /**
     * Whether the ship is in the level or projected into it through a portal.
     */
    private static boolean isShown(SubLevel ship, Level level) {
        // A projection means a portal shows the ship in that level.
        return ship.getLevel() == level || IPStraddleCut.projectionOf(level, ship) != null;
    }

    // Renders the selection of a ship in another level through its projection,
    // with the client level temporarily switched to the ship's level.

    public static void renderSelection(Vec3 camera, PoseStack poseStack, Runnable render) {
        // Renders directly when the ship is in the rendered level; with no projection into that
        // level it renders nothing.
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel rendered = minecraft.level;
        SubLevel ship = selectionShip();
        if (ship == null || rendered == null || ship.getLevel() == rendered) {
            render.run();
            return;
        }
        IPStraddleCut.Projection projection = IPStraddleCut.projectionOf(rendered, ship);
        if (projection == null || !(ship.getLevel() instanceof ClientLevel shipLevel)) {
            return;
        }
        IPPortalIsometry isometry = projection.isometry();
        // The offset is the camera's image under the projection minus the camera; for example, an
        // isometry that shifts points by (10, 0, 0) translates the pose by (10, 0, 0).
        Vec3 offset = isometry.mapPoint(camera).subtract(camera);
        poseStack.pushPose();
        poseStack.translate(offset.x, offset.y, offset.z);
        poseStack.mulPose(new Quaternionf().set(isometry.rotation()));
        // Swapping the client level lets the renderer find the ship's blocks; finally restores the
        // level and the pose even if rendering throws.
        minecraft.level = shipLevel;
        try {
            render.run();
        }
        finally {
            minecraft.level = rendered;
            poseStack.popPose();
        }
    }

    @Nullable
    private static SubLevel selectionShip() {
        // The dragged ship wins over the hovered one.
        Drag current = drag;
        if (current != null) {
            return current.session.dragSubLevel();
        }
        PickResult hit = hover;
        return hit != null && hit.picked() != null ? hit.picked().ship() : null;
    }

    @Nullable
    private static IPPortalIsometry frameOf(SubLevel ship) {
        // Checked in order: the current pick, then the drag by UUID, then the last pick; the picks
        // compare object identity.
        if (picked != null && picked.ship() == ship) {
            return picked.frame();
        }
        if (drag != null && drag.ship.equals(ship.getUniqueId())) {
            return drag.frame;
        }
        if (lastPicked != null && lastPicked.ship() == ship) {
            return lastPicked.frame();
        }
        return null;
    }

    private static boolean isLocalPlayer(UUID id) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getUUID().equals(id);
    }


    /**
     * Methods the server invokes on this client by remote procedure call.
     */
    public static final class RemoteCallables {
        private RemoteCallables() {
        }

        /**
         * Records a server-side move of the dragged ship; tick applies it once the ship appears in
         * dim.
         */
        public static void onShipMoved(
            UUID ship, ResourceKey<Level> dim,
            BlockPos shift, Vec3 origin, Vec3 dest, DQuaternion rotation
        ) {
            Drag current = drag;
            if (current == null || !current.ship.equals(ship)) {
                return;
            }
            // The quaternion is normalized so the composed isometry stays a pure rotation.
            IPPortalIsometry through = new IPPortalIsometry(
                origin, dest,
                new Quaterniond(rotation.x, rotation.y, rotation.z, rotation.w).normalize()
            );
            // Several moves before the ship appears are composed in arrival order.
            current.pendingMove = current.pendingMove == null ? through
                : current.pendingMove.then(through);
            // Moves that arrive before the ship shows up accumulate.
            current.shift = current.movedTo != null
                ? current.shift.offset(shift) : shift;
            current.movedTo = dim;
            // Each move message restarts the timeout.
            current.waited = 0;
            LOGGER.info("[IPStaff] dragged ship {} moved to {}", ship, dim.location());
        }
    }
}
