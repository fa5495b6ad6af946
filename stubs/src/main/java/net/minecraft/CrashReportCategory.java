// Stand-in for Minecraft's CrashReportCategory: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashReportCategory {
    private final String title;
    private final Map<String, Object> details = new LinkedHashMap<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    public CrashReportCategory setDetail(String name, Object value) {
        details.put(name, value);
        return this;
    }

    public static void populateBlockDetails(CrashReportCategory category, net.minecraft.world.level.LevelHeightAccessor level,
                                            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        if (state != null) {
            category.setDetail("Block", state);
        }
        // Stores the position as it is here; the game records a formatted location with its
        // section and region.
        category.setDetail("Block location", pos);
    }
}
