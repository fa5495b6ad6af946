// Stand-in for Minecraft's EntityDataSerializers: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() {
    };
}
