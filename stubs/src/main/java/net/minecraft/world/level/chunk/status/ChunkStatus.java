// Stand-in for Minecraft's ChunkStatus: the game is the host and is not rebuilt here; chunks here are either absent or full.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}
