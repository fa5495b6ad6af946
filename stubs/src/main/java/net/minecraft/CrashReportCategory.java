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
}
