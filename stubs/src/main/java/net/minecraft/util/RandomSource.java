// Stand-in for Minecraft's RandomSource: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt(int bound);

    static RandomSource create() {
        Random random = new Random();
        return random::nextInt;
    }
}
