/*
 * Checks that the straddle command can switch the feature off only for an operator, and that doing
 * so ends every open session. Two sessions are opened directly and the commands are registered
 * into a fresh dispatcher. A level-0 source is refused and the console succeeds. The finally block
 * turns straddling back on so the static enabled flag is left as it was found.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;

class IPStraddleCommandTest {
    @Test
    void switchingStraddlingOffByTheCommandClosesEverySession() throws Exception {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        Portal portal = TestGame.portal(level, new Vec3(0.5, 65.5, 0.5), new Vec3(0.5, 40.5, 0.5));
        StraddleShips.open(StraddleShips.ship(level, 0, 3, new Vec3(0, 65, -1)), portal, null);
        StraddleShips.open(StraddleShips.ship(level, 1, 2, new Vec3(-1, 65, -1)), portal, null);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Posting the event lets the mod's listeners register their commands into this dispatcher.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        // operators only
        assertThrows(CommandSyntaxException.class,
            () -> dispatcher.execute("ip_aeronautics straddle off", new CommandSourceStack(server, 0)));
        // The refused attempt leaves the feature enabled.
        assertTrue(IPStraddle.isEnabled());

        CommandSourceStack console = server.createCommandSourceStack();
        try {
            dispatcher.execute("ip_aeronautics straddle off", console);
            assertFalse(IPStraddle.isEnabled());
            assertTrue(IPStraddleSessions.keys().isEmpty());
            assertEquals("Ships straddling portals: off", console.getFeedback().get(0).getString());
        } finally {
            // Runs in finally so that a failed assertion cannot leave straddling switched off for
            // later tests.
            dispatcher.execute("ip_aeronautics straddle on", console);
        }
        assertTrue(IPStraddle.isEnabled());
    }
}
