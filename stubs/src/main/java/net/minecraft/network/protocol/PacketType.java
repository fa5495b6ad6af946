// Stand-in for Minecraft's PacketType: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.network.protocol;

import net.minecraft.resources.ResourceLocation;

public record PacketType<T extends Packet<?>>(PacketFlow flow, ResourceLocation id) {
    @Override
    public String toString() {
        return flow.id() + "/" + id;
    }
}
