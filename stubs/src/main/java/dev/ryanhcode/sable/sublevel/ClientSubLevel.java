// Stand-in for Sable's ClientSubLevel: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevel extends SubLevel {
    private final SubLevelSnapshotInterpolator interpolator = new SubLevelSnapshotInterpolator();
    private final Pose3d renderPose = new Pose3d();
    private SubLevelRenderData renderData;
    private boolean finalized;

    public ClientSubLevel(ClientLevel level, UUID uniqueId, ClientLevelPlot plot, Pose3dc pose) {
        super(level, uniqueId, plot, pose);
    }

    @Override
    public ClientLevel getLevel() {
        return (ClientLevel) super.getLevel();
    }

    @Override
    public ClientLevelPlot getPlot() {
        return (ClientLevelPlot) super.getPlot();
    }

    public SubLevelSnapshotInterpolator getInterpolator() {
        return interpolator;
    }

    public Pose3dc renderPose() {
        return logicalPose();
    }

    /** The pose between the last and the logical pose. */
    public Pose3dc renderPose(float partialTick) {
        renderPose.set(lastPose());
        renderPose.position().lerp(logicalPose().position(), partialTick);
        renderPose.orientation().slerp(logicalPose().orientation(), partialTick);
        return renderPose;
    }

    public SubLevelRenderData getRenderData() {
        return renderData;
    }

    /** Creates fresh render data for the ship. */
    public void updateRenderData() {
        renderData = new dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData(this);
    }

    public boolean isFinalized() {
        return finalized;
    }

    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }
}
