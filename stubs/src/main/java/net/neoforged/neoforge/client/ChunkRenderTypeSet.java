// Stand-in for NeoForge's ChunkRenderTypeSet: the loader is the host and is not rebuilt here; only the members this
// mod calls. The set of layers a block model draws in.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        // Keeps the order given; NeoForge iterates in chunk layer order.
        return new ChunkRenderTypeSet(new LinkedHashSet<>(List.of(types)));
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
