// Stand-in for Sable's SubLevelRenderData: the mod is not served by any registry here; only the members this mod calls. Nothing is drawn here; it keeps which sections are dirty.
package dev.ryanhcode.sable.sublevel.render;

import java.util.HashSet;
import java.util.Set;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import net.minecraft.client.Camera;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.core.SectionPos;

public abstract class SubLevelRenderData {
    protected final ClientSubLevel subLevel;
    private final Set<Long> dirty = new HashSet<>();

    protected SubLevelRenderData(ClientSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public void setDirty(int x, int y, int z, boolean playerChanged) {
        dirty.add(SectionPos.asLong(x, y, z));
    }

    public boolean isDirty(int x, int y, int z) {
        return dirty.contains(SectionPos.asLong(x, y, z));
    }

    /** Marks everything for a rebuild: the dirty set is cleared as if compiled afresh. */
    public void rebuild() {
        dirty.clear();
    }

    /** Plot space to camera-relative world space at the ship's render pose. */
    public void getTransformation(double cameraX, double cameraY, double cameraZ, org.joml.Matrix4f out) {
        org.joml.Matrix4d matrix = subLevel.renderPose().bakeIntoMatrix(new org.joml.Matrix4d());
        out.set(new org.joml.Matrix4d().translation(-cameraX, -cameraY, -cameraZ).mul(matrix));
    }

    public void compileSections(PrioritizeChunkUpdates priority, RenderRegionCache cache, Camera camera) {
        dirty.clear();
    }
}
