// Stand-in for Sable's SubLevelRenderDispatcher: the mod is not served by any registry here; only the members this mod calls. Nothing is drawn here.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import foundry.veil.api.client.render.VeilRenderBridge;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class SubLevelRenderDispatcher {
    private static SubLevelRenderDispatcher instance;

    public static SubLevelRenderDispatcher get() {
        if (instance == null) {
            instance = new VanillaSubLevelRenderDispatcher();
        }
        return instance;
    }

    public void preRenderChunks(Camera camera) {
    }

    public void updateCulling(Iterable<ClientSubLevel> subLevels, double camX, double camY, double camZ,
                              VeilRenderBridge.CullFrustum frustum, boolean spectator) {
    }

    /** Draws the block entities of ships. */
    public interface BlockEntityRenderer {
        BlockEntityRenderDispatcher getBlockEntityRenderDispatcher();

        void renderSingleBE(BlockEntity blockEntity, double camX, double camY, double camZ, float partialTick);

        void renderSingleBE(BlockEntity blockEntity, com.mojang.blaze3d.vertex.PoseStack poseStack, float partialTick,
                            double cameraX, double cameraY, double cameraZ);
    }
}
