package velretix.imm_ptl.core.teleportation;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffHooks;
import velretix.imm_ptl.core.ducks.IEEntity;
import velretix.imm_ptl.core.network.ImmPtlNetworking;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalUtils;
import velretix.q_misc_util.my_util.RayTraceResult;

/**
 * The client moves its own player through portals: after each client tick it checks whether the middle of the
 * player's box went through a portal since the last tick; if so the player is put where that point comes out (in the
 * destination's client level) at once, and the server is told ({@link ImmPtlNetworking.TeleportPacket}), which checks
 * the crossing and moves the player there too.
 */
public class ClientTeleportationManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** The game time of the client level at the last teleport; one teleport per tick at most. */
    private static long lastTeleportGameTime = Long.MIN_VALUE;
    private static @Nullable ResourceKey<Level> lastTeleportDimension = null;
    
    public static void init() {
        // With partialTicks 1.0, the full move from last tick's centre to now is tested.
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> tryTeleport(1.0f));
    }
    
    /**
     * Teleports the player when the middle of its box went through a portal from its front between the last tick and
     * now ({@code partialTicks} of the way from the last tick's position to the current one).
     *
     * @return the crossing, or null when the player crossed no portal
     */
    public static @Nullable TeleportationUtil.Teleportation tryTeleport(float partialTicks) {
        LocalPlayer player = Minecraft.getInstance().player;
        // A riding player is never moved here.
        if (player == null || player.isRemoved() || player.isPassenger()) {
            return null;
        }
        ClientLevel world = player.level();
        // Game time and dimension together key the last teleport, so a level at the same game time
        // in another dimension does not block a teleport.
        if (world.getGameTime() == lastTeleportGameTime && world.dimension() == lastTeleportDimension) {
            return null;
        }
        Vec3 lastPos = TeleportationUtil.getLastTickCenter(player);
        Vec3 thisPos = player.getBoundingBox().getCenter();
        // For example, partialTicks 0.5 tests only up to the midpoint between the two centres.
        Vec3 currentPos = lastPos.add(thisPos.subtract(lastPos).scale(partialTicks));
        Optional<Pair<Portal, RayTraceResult>> hit = PortalUtils.raytracePortals(
            world, lastPos, currentPos, true, portal -> portal.canTeleportEntity(player) && portal.getDestDim() != null
        );
        if (hit.isEmpty()) {
            return null;
        }
        // The hit portal and the hit point come from the raytrace; lastPos and currentPos are the
        // tested segment.
        TeleportationUtil.Teleportation teleportation =
            new TeleportationUtil.Teleportation(hit.get().getFirst(), lastPos, currentPos, hit.get().getSecond().hitPos());
        teleportPlayer(player, teleportation);
        return teleportation;
    }
    
    private static void teleportPlayer(LocalPlayer player, TeleportationUtil.Teleportation teleportation) {
        Portal portal = teleportation.portal();
        ResourceKey<Level> dimensionBefore = player.level().dimension();
        Vec3 posBefore = player.position();
        // The crossing is found with the box middle, but the player's own position is what gets
        // carried through.
        Vec3 newPos = portal.transformPoint(posBefore);
        Vec3 newMotion = portal.transformLocalVec(player.getDeltaMovement());
        float[] look = TeleportationUtil.transformRotation(portal, player.getYRot(), player.getXRot());
        
        // The packet carries the position and dimension from before the move. The server checks
        // them against its own player (32 blocks) and the portal (16 blocks).
        PacketDistributor.sendToServer(new ImmPtlNetworking.TeleportPacket(dimensionBefore, posBefore, portal.getUUID()));
        
        moveClientPlayer(player, portal.getDestDim(), newPos, look[0], look[1]);
        // The transformed motion keeps the player moving in the portal's outgoing direction.
        player.setDeltaMovement(newMotion);
        if (ModList.get().isLoaded("sable")) {
            IPPhysicsStaffHooks.onClientPlayerTeleported(portal);
        }
        LOGGER.debug("Client player went through {} from {} {} to {} {}", portal, dimensionBefore.location(), posBefore,
            portal.getDestDim().location(), newPos);
    }
    
    /**
     * Puts the player at the position in the dimension, as the server asked (e.g. after a teleport the client did not
     * make itself); the look stays.
     */
    public static void forceTeleportPlayer(ResourceKey<Level> toDimension, Vec3 destination) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // The current look is passed, so only the position and level change.
        moveClientPlayer(player, toDimension, destination, player.getYRot(), player.getXRot());
        LOGGER.debug("Client player put at {} {}", toDimension.location(), destination);
    }
    
    /**
     * Moves the player (and the client's main level, when the dimension changes) without a movement in between: the
     * last tick's position is set too, so the next check starts from the new place.
     */
    private static void moveClientPlayer(LocalPlayer player, ResourceKey<Level> toDimension, Vec3 pos, float yRot, float xRot) {
        ClientLevel fromWorld = player.level();
        if (fromWorld.dimension() != toDimension) {
            ClientLevel toWorld = ClientWorldLoader.getWorld(toDimension);
            player.stopRiding();
            // Removing marks the player as removed. The flag is cleared next so the same object
            // can join the destination level, and its level is set before the move and the add.
            fromWorld.removeEntity(player.getId(), Entity.RemovalReason.CHANGED_DIMENSION);
            ((IEEntity) player).ip_unsetRemoved();
            ((IEEntity) player).ip_setWorld(toWorld);
            player.moveTo(pos.x, pos.y, pos.z, yRot, xRot);
            toWorld.addEntity(player);
            // The main level is switched only after the player has been added to the new level.
            ClientWorldLoader.switchMainWorld(toDimension);
        }
        else {
            player.moveTo(pos.x, pos.y, pos.z, yRot, xRot);
        }
        // Read after the move, from the level the player is in now, so tryTeleport compares
        // against the destination's game time.
        lastTeleportGameTime = player.level().getGameTime();
        lastTeleportDimension = toDimension;
    }
}
