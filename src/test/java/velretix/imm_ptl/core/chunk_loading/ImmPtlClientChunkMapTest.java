/*
 * Checks the client chunk map that the chunk-map mixin gives a client level. A chunk packet built
 * from a server chunk fills the map. The map's load signal and NeoForge's chunk load event each
 * report that chunk once. A lookup of a chunk never sent gives null or the empty chunk, depending
 * on the create flag.
 */
package velretix.imm_ptl.core.chunk_loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.mixin.client.chunk_loading.MixinClientLevel_ChunkMap;

class ImmPtlClientChunkMapTest {
    @Test
    void chunkPacketFillsTheMapAndAnAbsentChunkIsTheEmptyOne() throws Exception {
        ServerLevel server = TestGame.server().overworld();
        BlockPos pos = new BlockPos(3, 70, -5);
        server.setBlockAndUpdate(pos, Blocks.OBSIDIAN.defaultBlockState());
        // the chunk source a client level gets with the mixin applied
        ClientLevel level = new ClientLevel(Level.OVERWORLD, 8, Minecraft.getInstance().levelRenderer);
        // ip_newChunkMap is private, so it is reached by reflection. It is invoked on a bare mixin
        // instance, with the view distance 8 that was also given to the level.
        Method newChunkMap = MixinClientLevel_ChunkMap.class.getDeclaredMethod("ip_newChunkMap", ClientLevel.class, int.class);
        newChunkMap.setAccessible(true);
        ImmPtlClientChunkMap map = (ImmPtlClientChunkMap) newChunkMap.invoke(new MixinClientLevel_ChunkMap(), level, 8);
        List<LevelChunk> loaded = new ArrayList<>();
        // The signal listener collects each chunk the map reports as loaded.
        ImmPtlClientChunkMap.clientChunkLoadSignal.connect(loaded::add);
        List<ChunkAccess> posted = new ArrayList<>();
        // The event listener collects each chunk carried by a NeoForge load event.
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> posted.add(event.getChunk()));
        // as the game's packet listener hands a chunk packet to the level's chunk source
        ClientboundLevelChunkPacketData data = new ClientboundLevelChunkWithLightPacket(server.getChunkAt(pos)).getChunkData();
        // The obsidian at (3, 70, -5) lies in chunk x 3 >> 4 = 0, z -5 >> 4 = -1, so the packet
        // data is applied at (0, -1).
        LevelChunk chunk = map.replaceWithPacketData(0, -1, data.getReadBuffer(), data.getHeightmaps(), data.getBlockEntitiesTagsConsumer(0, -1));
        // Each list holds exactly this one chunk, so a single packet fires the signal once and the
        // event once.
        assertEquals(List.of(chunk), loaded);
        assertEquals(List.of(chunk), posted);
        // A lookup without the create flag returns the very chunk built from the packet.
        assertSame(chunk, map.getChunk(0, -1, ChunkStatus.FULL, false));
        assertSame(Blocks.OBSIDIAN, chunk.getBlockState(pos).getBlock());

        // Chunk (5, 5) was never sent. Without the create flag the lookup gives null; with it, the
        // empty chunk.
        assertNull(map.getChunk(5, 5, ChunkStatus.FULL, false));
        assertTrue(map.getChunk(5, 5, ChunkStatus.FULL, true) instanceof EmptyLevelChunk);
    }
}
