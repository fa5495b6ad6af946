package velretix.imm_ptl.core.block_manipulation;

import com.mojang.datafixers.util.Pair;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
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
    
    public static void updatePointedBlock() {
        remotePointedDim = null;
        remoteHitResult = null;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        Vec3 cameraPos = CHelper.getCurrentCameraPos();
        Vec3 from = cameraPos != null ? cameraPos : player.position();
        Vec3 to = from.add(getViewVector(player.getYRot(), player.getXRot()).scale(REACH));
        Optional<Pair<Portal, RayTraceResult>> portalHit = PortalUtils.raytracePortals(
            player.level(), from, to, true, portal -> portal.isVisible() && portal.getDestDim() != null
        );
        if (portalHit.isEmpty()) {
            return;
        }
        Portal portal = portalHit.get().getFirst();
        Vec3 hitPos = portalHit.get().getSecond().hitPos();
        if (clipBlocks(player.level(), from, hitPos) != null) {
            // a block of the player's own level is in front of the portal
            return;
        }
        ClientLevel destWorld = ClientWorldLoader.getOptionalWorld(portal.getDestDim());
        if (destWorld == null) {
            return;
        }
        BlockHitResult remoteHit = clipBlocks(destWorld, portal.transformPoint(hitPos), portal.transformPoint(to));
        if (remoteHit != null) {
            remotePointedDim = destWorld.dimension();
            remoteHitResult = remoteHit;
        }
    }
    
    /** The look direction of yaw and pitch (degrees), as the game computes it. */
    static Vec3 getViewVector(float yRot, float xRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    
    /**
     * The first non-air block that the segment enters, each block taken as a full cube, with the face it enters
     * through; null when it meets none.
     */
    static @Nullable BlockHitResult clipBlocks(Level level, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        int x = floor(from.x);
        int y = floor(from.y);
        int z = floor(from.z);
        if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
            return new BlockHitResult(from, Direction.getNearest(-delta.x, -delta.y, -delta.z), new BlockPos(x, y, z), true);
        }
        if (length < 1e-9) {
            return null;
        }
        int stepX = (int) Math.signum(delta.x);
        int stepY = (int) Math.signum(delta.y);
        int stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? (x + 1 - from.x) : (from.x - x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? (y + 1 - from.y) : (from.y - y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? (z + 1 - from.z) : (from.z - z));
        while (true) {
            double t;
            Direction face;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                x += stepX;
                tMaxX += tDeltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            }
            else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                y += stepY;
                tMaxY += tDeltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            }
            else {
                t = tMaxZ;
                z += stepZ;
                tMaxZ += tDeltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1) {
                return null;
            }
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) {
                return new BlockHitResult(from.add(delta.scale(t)), face, pos, false);
            }
        }
    }
    
    private static int floor(double value) {
        return (int) Math.floor(value);
    }
}
