// Stand-in for Sable's VanillaChunkedSubLevelRenderData: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class VanillaChunkedSubLevelRenderData extends SubLevelRenderData {
    private SectionRenderDispatcher sectionRenderDispatcher;
    private final List<SectionRenderDispatcher.RenderSection> sections = new ArrayList<>();

    public VanillaChunkedSubLevelRenderData(ClientSubLevel subLevel) {
        super(subLevel);
    }

    public List<SectionRenderDispatcher.RenderSection> allRenderSections() {
        return sections;
    }
}
