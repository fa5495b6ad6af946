// Stand-in for Minecraft's BlockEntityType: the game is the host and is not rebuilt here; a named kind of block entity.
package net.minecraft.world.level.block.entity;

public record BlockEntityType<T extends BlockEntity>(String name) {
}
