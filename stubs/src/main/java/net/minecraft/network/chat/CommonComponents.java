// Stand-in for Minecraft's shared texts: only the members this mod calls.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");

    public static Component optionStatus(boolean on) {
        return on ? OPTION_ON : OPTION_OFF;
    }
}
