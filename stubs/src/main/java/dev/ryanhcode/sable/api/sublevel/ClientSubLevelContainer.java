// Stand-in for Sable's ClientSubLevelContainer: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client-side container: casts the base container's ships to client ships, places each ship the
 * server reports in a claimed plot, and raises an interpolation tick count after each base tick.
 */
public class ClientSubLevelContainer extends SubLevelContainer {
    private final Interpolation interpolation = new Interpolation();

    public ClientSubLevelContainer(ClientLevel level) {
        super(level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ClientSubLevel> getAllSubLevels() {
        return (List<ClientSubLevel>) super.getAllSubLevels();
    }

    @Override
    public ClientSubLevel getSubLevel(UUID id) {
        return (ClientSubLevel) super.getSubLevel(id);
    }

    @Override
    public ClientSubLevel getSubLevel(int plotX, int plotZ) {
        return (ClientSubLevel) super.getSubLevel(plotX, plotZ);
    }

    /** A ship the server started tracking, in the plot at these plot-grid coordinates. */
    public ClientSubLevel allocateSubLevel(UUID id, int plotX, int plotZ, Pose3dc pose) {
        ClientLevelPlot plot = claimPlot(plotX - getOrigin().x, plotZ - getOrigin().y,
            pos -> new ClientLevelPlot((ClientLevel) getLevel(), pos, getLogPlotSize()));
        ClientSubLevel subLevel = new ClientSubLevel((ClientLevel) getLevel(), id, plot, pose);
        added(subLevel);
        return subLevel;
    }

    public Interpolation getInterpolation() {
        return interpolation;
    }

    @Override
    public void tick() {
        super.tick();
        interpolation.mostRecentInterpolationTick++;
    }

    public static class Interpolation {
        public int mostRecentInterpolationTick;
    }
}
