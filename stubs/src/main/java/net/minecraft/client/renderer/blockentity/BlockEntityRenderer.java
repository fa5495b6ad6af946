// Stand-in for Minecraft's BlockEntityRenderer (with NeoForge's render-box extension): the game is the host and is not
// rebuilt here; only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public interface BlockEntityRenderer<T extends BlockEntity> {
    default boolean shouldRenderOffScreen(T blockEntity) {
        return false;
    }

    /** The box the renderer draws in: by default the block itself. */
    default AABB getRenderBoundingBox(T blockEntity) {
        return new AABB(blockEntity.getBlockPos());
    }
}
