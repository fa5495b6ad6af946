// Stand-in for Minecraft's CustomPacketPayload: the game is the host and is not rebuilt here; only the members this mod calls.
// A mod's payload: it names its type, whose id finds the codec and handler registered for it.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
