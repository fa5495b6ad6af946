package velretix.imm_ptl.core.compat.dh_integration;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Forces Distant Horizons' distant world generation switches off while c2me is present,
 * without changing DH's stored config.
 * <p>
 * The switches ({@code enableDistantGeneration} and {@code Config.Server.enableServerGeneration})
 * are DH config entries found by reflection; callers ask per entry through
 * {@link #shouldForceDisable}.
 */
public class IPDhGenGuard {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String[][] GEN_ENTRIES = {
        {"com.seibel.distanthorizons.core.config.Config$Common$WorldGenerator", "enableDistantGeneration"},
        {"com.seibel.distanthorizons.core.config.Config$Server", "enableServerGeneration"}
    };

    /**
     * Cached after the first successful lookup; stays null when both lookups fail, so the next
     * call tries again.
     */
    private static Boolean c2mePresent = null;
    private static List<Object> gatedEntries = null;
    private static boolean logged = false;
    private static int resolveAttempts = 0;

    private static boolean isC2mePresent() {
        if (c2mePresent == null) {
            try {
                c2mePresent = ModList.get().isLoaded("c2me");
            } catch (Throwable t) {
                try {
                    Class.forName("com.ishland.c2me.C2MEMod");
                    c2mePresent = Boolean.TRUE;
                } catch (Throwable t2) {
                    // Neither the mod list nor the class could be read: report absent without
                    // caching.
                    return false;
                }
            }
        }
        return c2mePresent;
    }

    private static List<Object> gatedEntries() {
        if (gatedEntries != null) {
            return gatedEntries;
        }
        // Stops retrying after 201 failed lookups, so a missing config class doesn't cost
        // reflection on every call.
        if (resolveAttempts > 200) {
            return null;
        }
        resolveAttempts++;

        List<Object> resolved = new ArrayList<>();
        for (String[] entry : GEN_ENTRIES) {
            try {
                Class<?> category = Class.forName(entry[0]);
                Field field = category.getDeclaredField(entry[1]);
                field.setAccessible(true);
                Object configEntry = field.get(null);
                if (configEntry != null) {
                    resolved.add(configEntry);
                }
            } catch (Throwable t) {
                // entry not found - it is simply not gated
            }
        }
        // Caches only when at least one entry resolved; an empty result is retried on the next
        // call.
        if (resolved.isEmpty()) {
            return null;
        }
        gatedEntries = resolved;
        return gatedEntries;
    }

    /**
     * @param configEntry a DH config entry
     * @return whether this entry is one of DH's distant generation switches and c2me is present
     */
    public static boolean shouldForceDisable(Object configEntry) {
        try {
            if (configEntry == null || !isC2mePresent()) {
                return false;
            }
            List<Object> gated = gatedEntries();
            if (gated == null) {
                return false;
            }
            for (int i = 0; i < gated.size(); i++) {
                // Matched by identity, since the callers pass the config entry objects themselves.
                if (gated.get(i) == configEntry) {
                    // Logs once per run, on the first entry forced off.
                    if (!logged) {
                        logged = true;
                        LOGGER.debug(
                            "[IPDhGenGuard] c2me detected - forcing Distant Horizons distant world generation OFF " +
                                "(DH still renders existing LODs and builds them from chunks the game loads). " +
                                "Gated {} DH config entr(ies).",
                            gated.size()
                        );
                    }
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }
}
