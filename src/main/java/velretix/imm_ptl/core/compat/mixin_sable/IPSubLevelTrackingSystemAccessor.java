/*
 * Mixin interface on Sable's SubLevelTrackingSystem that exposes two non-public methods: sending a
 * full sync of one server sub-level to a player, and computing a long value for a sub-level within
 * a container.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = SubLevelTrackingSystem.class, remap = false)
public interface IPSubLevelTrackingSystemAccessor {
    /**
     * The payload argument may be null, as its annotation allows.
     */
    @Invoker("sendFullSync")
    void ip_sendFullSync(
        ServerPlayer player,
        ServerSubLevel subLevel,
        @Nullable CustomPacketPayload payload
    );

    @Invoker("getSubLevelLong")
    static long ip_getSubLevelLong(
        ServerSubLevel serverSubLevel,
        @SuppressWarnings("deprecation")
        SubLevelContainer container
    ) {
        // Mixin replaces the body of a static invoker with a call to the target method, so this
        // line only runs if the mixin was not applied.
        throw new AssertionError();
    }
}
