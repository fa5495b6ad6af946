// Stand-in for Physics Mod's OceanWorld: the mod is not served by any registry here; the chunk columns it was given,
// one ocean section per creator in its processor. It builds no meshes.
package net.diebuddies.physics.ocean;

import java.util.ArrayList;
import java.util.List;

import net.diebuddies.physics.ocean.thread.OceanChunkCreator;

public class OceanWorld {
    private final OceanProcessor processor = new OceanProcessor();
    private final List<Object> oceanMeshes = new ArrayList<>();

    public void addChunkColumn(List<OceanChunkCreator> creators, int x, int z) {
        for (OceanChunkCreator creator : creators) {
            processor.loadedChunks.put(Index.chunk(x, creator.y, z), new OceanChunk(x, creator.y, z));
        }
    }

    public void removeChunkColumn(int x, int z) {
        processor.loadedChunks.values().removeIf(chunk -> chunk.x == x && chunk.z == z);
    }

    public List<Object> getOceanMeshes() {
        return oceanMeshes;
    }
}
