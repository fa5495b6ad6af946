// Stand-in for Minecraft's CommandSourceStack: the game is the host and is not rebuilt here; only the members this mod
// calls. Feedback sent to the source is kept, as a console would show it.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final List<Component> feedback = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, int permissionLevel) {
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored; in the game true also informs operators.
        feedback.add(message.get());
    }

    /** What was sent to this source, oldest first. */
    public List<Component> getFeedback() {
        return feedback;
    }
}
