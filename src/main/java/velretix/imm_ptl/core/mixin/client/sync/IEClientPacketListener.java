package velretix.imm_ptl.core.mixin.client.sync;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The level the connection's handlers write into, which follows {@code Minecraft.level} when it is switched. */
@Mixin(ClientPacketListener.class)
public interface IEClientPacketListener {
    /**
     * A setter only, with no getter. It replaces the level the listener's handlers write into.
     */
    @Accessor("level")
    void ip_setWorld(ClientLevel world);
}
