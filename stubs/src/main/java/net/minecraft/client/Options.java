// Stand-in for Minecraft's client options: only the members this mod calls (the render distance is held).
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class Options {
    /**
     * No level renderer update on change here, unlike the game.
     */
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance",
        value -> null, (caption, value) -> genericValueLabel(caption, value), new OptionInstance.IntRange(2, 32), 12, value -> {
        });
    private int serverRenderDistance;

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    /** The render distance in chunks, capped by the server's when it sent one. */
    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(renderDistance.get(), serverRenderDistance) : renderDistance.get();
    }

    public static Component genericValueLabel(Component caption, Component value) {
        return Component.translatable("options.generic_value", caption, value);
    }

    public static Component genericValueLabel(Component caption, int value) {
        return genericValueLabel(caption, Component.literal(Integer.toString(value)));
    }
}
