/*
 * Registers an operator-only command that switches ship straddling on or off for the running
 * server through IPStraddle.setEnabled, then reports the new state. init has to run before
 * NeoForge posts RegisterCommandsEvent, or the command never reaches the dispatcher.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /ip_aeronautics straddle on|off}: the runtime switch of {@link IPStraddle}. Operators only.
 */
public final class IPStraddleCommand {
    private IPStraddleCommand() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 is checked on the root literal, so every branch below it is hidden
        // from players without it.
        dispatcher.register(Commands.literal("ip_aeronautics")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("straddle")
                .then(Commands.literal("on").executes(c -> straddle(c.getSource(), true)))
                .then(Commands.literal("off").executes(c -> straddle(c.getSource(), false)))));
    }

    private static int straddle(CommandSourceStack source, boolean on) {
        IPStraddle.setEnabled(source.getServer(), on);
        // Passing true also broadcasts the message to other operators; the "inactive" note appears
        // only when switching on while IPStraddle.isAvailable() is false, and the setting is
        // stored anyway.
        source.sendSuccess(() -> Component.literal("Ships straddling portals: " + (on ? "on" : "off")
            + (on && !IPStraddle.isAvailable() ? " (inactive: the ipa_rapier physics backend is not active)" : "")), true);
        // Brigadier treats 1 as one successful execution.
        return 1;
    }
}
