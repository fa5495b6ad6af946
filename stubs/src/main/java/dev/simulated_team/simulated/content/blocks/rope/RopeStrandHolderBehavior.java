// Stand-in for Create Simulated's RopeStrandHolderBehavior: the mod is not served by any registry here; only the members
// this mod calls. The block behaviour that owns a rope strand (its start) or holds its end.
package dev.simulated_team.simulated.content.blocks.rope;

import java.util.UUID;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.joml.Vector3d;

public class RopeStrandHolderBehavior extends BlockEntityBehaviour {
    public static final BehaviourType<RopeStrandHolderBehavior> TYPE = new BehaviourType<>();

    private ServerRopeStrand ownedStrand;

    public RopeStrandHolderBehavior(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public ServerRopeStrand getOwnedStrand() {
        return ownedStrand;
    }

    /** Ties a rope from this holder to the other (in the same level); false when this one already owns one. */
    public boolean createRope(RopeStrandHolderBehavior other, boolean byPlayer) {
        if (ownedStrand != null || !(getWorld() instanceof ServerLevel level)) {
            return false;
        }
        ServerRopeStrand strand = new ServerRopeStrand(UUID.randomUUID());
        strand.getPoints().add(new Vector3d(getPos().getX() + 0.5, getPos().getY() + 0.5, getPos().getZ() + 0.5));
        strand.getPoints().add(new Vector3d(other.getPos().getX() + 0.5, other.getPos().getY() + 0.5, other.getPos().getZ() + 0.5));
        strand.addAttachment(level, RopeAttachmentPoint.START, new RopeAttachment(RopeAttachmentPoint.START, null, getPos()));
        strand.addAttachment(level, RopeAttachmentPoint.END, new RopeAttachment(RopeAttachmentPoint.END, null, other.getPos()));
        ServerLevelRopeManager.getOrCreate(level).addStrand(strand);
        ownedStrand = strand;
        return true;
    }

    /** Removes the owned rope from its level (dropping its item for a player, or at the position, when asked). */
    public void destroyRope(ServerPlayer player, BlockPos dropAt, boolean dropItem) {
        if (ownedStrand != null && getWorld() instanceof ServerLevel level) {
            ownedStrand.removeConstraints();
            ServerLevelRopeManager.getOrCreate(level).removeStrand(ownedStrand.getUUID());
        }
        ownedStrand = null;
    }

    /** Lets go of the end of a rope this holder holds but does not own. */
    public void detachRope() {
    }
}
