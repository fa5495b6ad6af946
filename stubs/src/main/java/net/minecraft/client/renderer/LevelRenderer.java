// Stand-in for Minecraft's LevelRenderer: the game is the host and is not rebuilt here; it holds the client level it
// renders; nothing is drawn.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;

public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    @Nullable
    private ClientLevel level;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
    }

    @Override
    public void close() {
        level = null;
    }

    @Override
    public String toString() {
        return "LevelRenderer[" + (level == null ? "no level" : level.dimension().location()) + "]";
    }
}
