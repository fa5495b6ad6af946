// Stand-in for Sable's SubLevelData (a saved ship): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record SubLevelData(UUID uuid, CompoundTag fullTag) {
}
