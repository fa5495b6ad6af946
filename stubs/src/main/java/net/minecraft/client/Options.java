// Stand-in for Minecraft's client options: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class Options {
    public static Component genericValueLabel(Component caption, Component value) {
        return Component.translatable("options.generic_value", caption, value);
    }

    public static Component genericValueLabel(Component caption, int value) {
        return genericValueLabel(caption, Component.literal(Integer.toString(value)));
    }
}
