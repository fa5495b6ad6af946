// Stand-in for Minecraft's ClientboundLevelChunkPacketData: the game is the host and is not rebuilt here; only the
// members this mod and the stand-ins call. The chunk's sections encoded as the game sends them (LevelChunkSection#write),
// its heightmaps (none here: the client computes them) and its block entities (not carried here).
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

public class ClientboundLevelChunkPacketData {
    private final byte[] buffer;
    private final CompoundTag heightmaps = new CompoundTag();

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        for (LevelChunkSection section : chunk.getSections()) {
            section.write(buf);
        }
        buffer = new byte[buf.readableBytes()];
        buf.readBytes(buffer);
    }

    public FriendlyByteBuf getReadBuffer() {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer));
    }

    public CompoundTag getHeightmaps() {
        return heightmaps;
    }

    /**
     * This feeds no block entities in this stub, unlike Minecraft, which passes each one's
     * position, type and tag.
     */
    public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int x, int z) {
        return output -> {
        };
    }

    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, @Nullable CompoundTag tag);
    }
}
