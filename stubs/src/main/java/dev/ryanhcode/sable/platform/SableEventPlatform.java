// Stand-in for Sable's SableEventPlatform: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.world.level.Level;

public class SableEventPlatform {
    public static final SableEventPlatform INSTANCE = new SableEventPlatform();

    private final List<BiConsumer<Level, SubLevelContainer>> containerReady = new ArrayList<>();

    /** Called with each level's container when it is made. */
    public void onSubLevelContainerReady(BiConsumer<Level, SubLevelContainer> listener) {
        containerReady.add(listener);
    }

    public void fireContainerReady(Level level, SubLevelContainer container) {
        for (BiConsumer<Level, SubLevelContainer> listener : List.copyOf(containerReady)) {
            listener.accept(level, container);
        }
    }
}
