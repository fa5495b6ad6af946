package velretix.imm_ptl.core.block_manipulation;

import com.mojang.datafixers.util.Pair;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.sable_integration.IPShipBlockInteraction;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalUtils;
import velretix.q_misc_util.my_util.RayTraceResult;

/**
 * The block the player points at through a portal: when the look ray reaches a portal before any block of the
 * player's level, it goes on from the portal's destination in the destination's client level. Updated after each
 * client tick.
 */
public class BlockManipulationClient {
    /** How far the player reaches, in blocks (the game's block interaction range). */
    public static final double REACH = 4.5;
    
    /** The dimension of the block pointed at through a portal, or null when none is. */
    public static @Nullable ResourceKey<Level> remotePointedDim = null;
    /** The block pointed at through a portal (a BlockHitResult in remotePointedDim), or null. */
    public static @Nullable HitResult remoteHitResult = null;
    
    public static void init() {
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> updatePointedBlock());
    }
    
    /**
     * Starts a pick (see {@link IPShipBlockInteraction#onPickStart}), then casts the look ray with the game's block
     * ray test: a block hit through a portal may be refined into a ship target; with no portal hit, a ship's far half
     * within reach, before any block of the player's level, is picked.
     */
    public static void updatePointedBlock() {
        // Cleared first, so a target from the last tick never survives a tick that points at
        // nothing.
        remotePointedDim = null;
        remoteHitResult = null;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        IPShipBlockInteraction.onPickStart();
        // Partial tick lets ship positions be interpolated to where they are drawn this frame.
        float partialTicks = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        Vec3 cameraPos = CHelper.getCurrentCameraPos();
        // Before the camera is set up, the ray starts at the player's position instead.
        Vec3 from = cameraPos != null ? cameraPos : player.position();
        // The ray is REACH blocks long, 4.5 from the camera.
        Vec3 to = from.add(getViewVector(player.getYRot(), player.getXRot()).scale(REACH));
        Optional<Pair<Portal, RayTraceResult>> portalHit = PortalUtils.raytracePortals(
            player.level(), from, to, true, portal -> portal.isVisible() && portal.getDestDim() != null
        );
        if (portalHit.isEmpty()) {
            // within reach, and not behind a block of the player's level
            BlockHitResult localHit = clip(player.level(), from, to, player);
            // With a local block 3 blocks away, a ship's far half beyond 3 blocks is not picked;
            // on a miss the whole 4.5 blocks count.
            double limit = localHit.getType() == HitResult.Type.MISS ? REACH : from.distanceTo(localHit.getLocation());
            pointAt(IPShipBlockInteraction.pickFarHalf(player.level(), from, to, limit, partialTicks));
            return;
        }
        Portal portal = portalHit.get().getFirst();
        Vec3 hitPos = portalHit.get().getSecond().hitPos();
        // The segment only up to the portal, so blocks behind the portal plane do not count.
        if (clip(player.level(), from, hitPos, player).getType() != HitResult.Type.MISS) {
            // a block of the player's own level is in front of the portal
            return;
        }
        // getOptionalWorld, not getWorld: pointing at a portal must not create a client level.
        ClientLevel destWorld = ClientWorldLoader.getOptionalWorld(portal.getDestDim());
        if (destWorld == null) {
            return;
        }
        // The rest of the ray, from the portal's hit point to the reach end, carried through the
        // portal.
        Vec3 remoteFrom = portal.transformPoint(hitPos);
        Vec3 remoteTo = portal.transformPoint(to);
        BlockHitResult remoteHit = clip(destWorld, remoteFrom, remoteTo, player);
        IPShipBlockInteraction.Target target =
            IPShipBlockInteraction.refineRemoteTarget(destWorld, remoteFrom, remoteTo, remoteHit, partialTicks);
        // A ship target takes precedence over the plain block hit in the destination level.
        if (target != null) {
            pointAt(target);
        }
        else if (remoteHit.getType() != HitResult.Type.MISS) {
            remotePointedDim = destWorld.dimension();
            remoteHitResult = remoteHit;
        }
    }
    
    private static void pointAt(@Nullable IPShipBlockInteraction.Target target) {
        if (target != null) {
            remotePointedDim = target.dimension();
            remoteHitResult = target.hit();
        }
    }
    
    /** The look direction of yaw and pitch (degrees), as the game computes it. */
    static Vec3 getViewVector(float yRot, float xRot) {
        // yRot 0, xRot 0 gives (0, 0, 1); yRot 90 gives (-1, 0, 0); xRot 90 gives (0, -1, 0),
        // straight down.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    
    /** The game's block ray test: the first block outline the segment meets, fluids ignored. */
    private static BlockHitResult clip(Level level, Vec3 from, Vec3 to, Entity player) {
        // OUTLINE hits blocks by their outline shape; with Fluid.NONE the ray passes through water
        // and lava.
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }
}
