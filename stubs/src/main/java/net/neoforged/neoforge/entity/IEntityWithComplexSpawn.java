// Stand-in for NeoForge's IEntityWithComplexSpawn: the loader is the host and is not rebuilt here; only the members this
// mod calls. An entity that sends extra data with its spawn (NeoForge's AdvancedAddEntityPayload).
package net.neoforged.neoforge.entity;

import net.minecraft.network.RegistryFriendlyByteBuf;

public interface IEntityWithComplexSpawn {
    void writeSpawnData(RegistryFriendlyByteBuf buffer);

    void readSpawnData(RegistryFriendlyByteBuf additionalData);
}
