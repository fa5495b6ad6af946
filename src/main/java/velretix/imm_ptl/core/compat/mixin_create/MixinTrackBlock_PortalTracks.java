/*
 * Hooks Create's track block so tracks can join through portals, with each decision handed to
 * IPCreatePortalTracks. Placing a portal track first tries the helper's connect. A portal piece
 * that updateShape turns into air can be swapped for a state the helper returns. Non-linear graph
 * walks on the server pass Create's discovered connections to the helper, in the level of the node
 * the walk comes from.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTracks;

/**
 * Lets Create tracks connect through Immersive Portals portals.
 */
@Mixin(value = TrackBlock.class, remap = false)
public class MixinTrackBlock_PortalTracks {
    /**
     * A true result from connect cancels Create's method before its body runs; false leaves
     * Create's own portal linking in place.
     */
    @Inject(method = "connectToPortal", at = @At("HEAD"), cancellable = true)
    private void ip_linkLaidTracks(ServerLevel level, BlockPos pos, BlockState state, CallbackInfo ci) {
        if (IPCreatePortalTracks.connect(level, pos, state)) {
            ci.cancel();
        }
    }
    
    @Inject(method = "updateShape", at = @At("RETURN"), cancellable = true)
    private void ip_keepTrackWithoutPortal(
            BlockState state, Direction direction, BlockState other, LevelAccessor level,
            BlockPos pos, BlockPos otherPos, CallbackInfoReturnable<BlockState> cir
    ) {
        // Shape updates through a client or any other non-server accessor keep Create's result
        // unchanged.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Create removes a portal-shaped track piece when it loses its portal;
        // replace it with the state returned for the lost portal, if any
        if (cir.getReturnValue().isAir()
            && state.getValue(TrackBlock.SHAPE).isPortal()
        ) {
            BlockState restored = IPCreatePortalTracks.onPortalLost(serverLevel, pos, state);
            // A null result keeps the air, so the track piece is still removed.
            if (restored != null) {
                cir.setReturnValue(restored);
            }
        }
    }
    
    // lets the graph walk pick up connections through portals, in the
    // dimension of the node the walk comes from
    @Inject(method = "getConnected", at = @At("RETURN"))
    private void ip_sameDimensionPortalEdge(
            BlockGetter world, BlockPos pos, BlockState state, boolean linear,
            TrackNodeLocation fromNode, CallbackInfoReturnable<Collection<TrackNodeLocation.DiscoveredLocation>> cir
    ) {
        // Linear walks and non-server getters keep Create's connections untouched.
        if (linear || !(world instanceof ServerLevel level)) {
            return;
        }
        
        // With no origin node the current level is used; getLevel yields null for a dimension the
        // server has no level for, and the walk is then left as returned.
        ServerLevel actual = fromNode == null ? level : level.getServer().getLevel(fromNode.dimension);
        if (actual != null) {
            IPCreatePortalTracks.onGraphWalk(actual, pos, state, cir.getReturnValue());
        }
    }
}
