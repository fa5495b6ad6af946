// Stand-in for Sable's BlockEntityStorageExtension: the mod is not served by any registry here; only the members this
// mod calls. Sable's mixin adds it to Flywheel's block-entity storage: the embedding kept for each ship.
package dev.ryanhcode.sable.neoforge.mixinterface.compatibility.flywheel;

import dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.flywheel.SubLevelEmbedding;
import dev.ryanhcode.sable.sublevel.SubLevel;

import org.jetbrains.annotations.Nullable;

public interface BlockEntityStorageExtension {
    @Nullable
    SubLevelEmbedding sable$getEmbeddingInfo(SubLevel subLevel);
}
