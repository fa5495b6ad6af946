// Stand-in for Voxy's render distance tracker (the centre LODs are loaded around): the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.client.core.rendering;

public class RenderDistanceTracker {
    private int centreX = Integer.MIN_VALUE;
    private int centreZ = Integer.MIN_VALUE;

    /** Moves the centre to the section holding (x, z); true when that changed the centre. */
    public boolean setCenterAndProcess(double x, double z) {
        int sectionX = (int) Math.floor(x) >> 4;
        int sectionZ = (int) Math.floor(z) >> 4;
        boolean moved = sectionX != centreX || sectionZ != centreZ;
        centreX = sectionX;
        centreZ = sectionZ;
        return moved;
    }
}
