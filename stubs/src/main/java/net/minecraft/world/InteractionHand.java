// Stand-in for Minecraft's InteractionHand: the game is the host and is not rebuilt here; only the members this mod names.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
