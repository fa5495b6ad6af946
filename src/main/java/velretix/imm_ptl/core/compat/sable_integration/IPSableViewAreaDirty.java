package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

// routes set-dirty requests whose section coordinates lie in a sable ship plot
// to that ship's render data instead of the regular view area.
public final class IPSableViewAreaDirty {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read once at class load; when false, the nested Impl class is never touched.
     */
    private static final boolean SABLE =
        ModList.get().isLoaded("sable");

    /**
     * Only the first routed request is logged.
     */
    private static boolean logged = false;

    // coordinates beyond this are treated as ship plot coordinates; anything
    // closer is ordinary terrain and skips the container lookup
    private static final int SHIP_COORD_THRESHOLD = 100_000;

    private IPSableViewAreaDirty() {}

    // returns true when the request was handed to a ship's render data
    public static boolean routeToShip(
        Level level, int cx, int cy, int cz, boolean playerChanged
    ) {
        // Both bounds are checked on the horizontal section coordinates only; cy plays no part in
        // deciding whether a section is in a ship plot.
        if (SABLE && level != null &&
            (Math.abs(cx) > SHIP_COORD_THRESHOLD ||
                Math.abs(cz) > SHIP_COORD_THRESHOLD)) {
            return Impl.route(level, cx, cy, cz, playerChanged);
        }
        return false;
    }

    // nested so sable classes are resolved only once sable is known to be
    // loaded
    private static final class Impl {
        static boolean route(
            Level level, int cx, int cy, int cz, boolean playerChanged
        ) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return false;
            }

            // the enclosing plot resolves the owning ship
            LevelPlot plot = container.getPlot(cx, cz);
            if (plot == null || !(plot.getSubLevel() instanceof ClientSubLevel ship)) {
                return false;
            }
            SubLevelRenderData renderData = ship.getRenderData();
            // A ship without render data still counts as routed, so the caller will skip the
            // regular view area for it.
            if (renderData != null) {
                renderData.setDirty(cx, cy, cz, playerChanged);
            }
            if (!logged) {
                logged = true;
                LOGGER.info(
                    "[IPSableViewAreaDirty] routing ship block changes to " +
                        "Sable's render data (vanilla renderer; first: section " +
                        "{}, {}, {} in {})",
                    cx, cy, cz, level.dimension().location()
                );
            }
            return true;
        }
    }
}
