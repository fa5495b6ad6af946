// Stand-in for Sable's SubLevelPlayerChunkSender: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.chunk.LevelChunk;

public final class SubLevelPlayerChunkSender {
    private SubLevelPlayerChunkSender() {
    }

    /** Sends a plot chunk with its light. */
    public static void sendChunk(Consumer<Packet<?>> sink, LevelPlot.LightEngine lightEngine, LevelChunk chunk) {
        sink.accept(new ClientboundLevelChunkWithLightPacket(chunk));
    }
}
