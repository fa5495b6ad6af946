// Stand-in for Minecraft's DeltaTracker (the frame's partial tick): the game is the host and is not rebuilt here; only the
// members this mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's timer: no game loop runs here, so the partial tick stays 0. */
    class Timer implements DeltaTracker {
        private float partialTick;

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
