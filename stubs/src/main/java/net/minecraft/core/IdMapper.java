// Stand-in for Minecraft's IdMapper: the game is the host and is not rebuilt here; only the members the stand-ins call.
// Values to network ids and back. The game adds every block state at start; here a state gets the next id when it is
// first asked for.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new HashMap<>();
    private final List<T> values = new ArrayList<>();

    public synchronized int getId(T value) {
        // The game's getId gives -1 for a value never added, rather than a new id.
        return ids.computeIfAbsent(value, v -> {
            values.add(v);
            return values.size() - 1;
        });
    }

    public synchronized @Nullable T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }
}
