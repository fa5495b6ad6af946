// Stand-in for Physics Mod's OceanChunk: the mod is not served by any registry here; one section of the ocean world
// and how many of its horizontal neighbours are loaded.
package net.diebuddies.physics.ocean;

public class OceanChunk {
    public final int x;
    public final int y;
    public final int z;
    private byte loadedNeighbourCount;

    public OceanChunk(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public byte getLoadedNeighbourCount() {
        return loadedNeighbourCount;
    }

    public void setLoadedNeighbourCount(OceanProcessor processor, byte count) {
        loadedNeighbourCount = count;
    }
}
