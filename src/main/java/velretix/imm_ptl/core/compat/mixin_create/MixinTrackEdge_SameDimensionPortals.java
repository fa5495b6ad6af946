/*
 * Extends Create's track edge so that a straight edge whose two node locations are registered as a
 * pair in IPCreatePortalEdges counts as inter-dimensional. The pair test is cached per edge and
 * refreshed when the helper's version number changes. Saving writes a flag into the edge's tag,
 * and loading registers the pair again, so the link survives a reload.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.track.BezierConnection;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalEdges;

/**
 * Makes Create treat a straight edge between two nodes linked through a portal
 * in the same dimension as inter-dimensional, and saves and loads that link
 * with the edge.
 */
@Mixin(value = TrackEdge.class, remap = false)
public class MixinTrackEdge_SameDimensionPortals {
    @Shadow
    public TrackNode node1;
    @Shadow
    public TrackNode node2;
    @Shadow
    BezierConnection turn;
    
    /**
     * Last isLink answer, valid only while ip_linkVersion equals the helper's version.
     */
    @Unique
    private boolean ip_link;
    
    // cached result, recomputed when the portal edge version changes
    @Unique
    private boolean ip_link() {
        // Curved edges and edges missing a node are never links, and they return before the cache
        // is read.
        if (turn != null || node1 == null || node2 == null) {
            return false;
        }
        
        // ip_linkVersion starts at -1, so the first call queries isLink unless version() itself
        // returns -1; after that the lookup repeats only when the version changes.
        int version = IPCreatePortalEdges.version();
        if (ip_linkVersion != version) {
            ip_link = IPCreatePortalEdges.isLink(node1.getLocation(), node2.getLocation());
            ip_linkVersion = version;
        }
        return ip_link;
    }
    
    @Unique
    private int ip_linkVersion = -1;
    
    @ModifyReturnValue(method = "isInterDimensional", at = @At("RETURN"))
    private boolean ip_sameDimensionPortal(boolean interDimensional) {
        // Create's own true result is kept; the link can only turn false into true.
        return interDimensional || ip_link();
    }
    
    @Inject(method = "write", at = @At("RETURN"))
    private void ip_saveLink(DimensionPalette dimensions, CallbackInfoReturnable<CompoundTag> cir) {
        // The key is written only for links; a missing key reads back as false through getBoolean.
        if (ip_link()) {
            cir.getReturnValue().putBoolean("IPPortalLink", true);
        }
    }
    
    @Inject(method = "read", at = @At("RETURN"))
    private static void ip_readLink(
            TrackNode node1, TrackNode node2, CompoundTag nbt,
            TrackGraph graph, DimensionPalette dimensions, CallbackInfoReturnable<TrackEdge> cir
    ) {
        // The flag is not stored on the new edge: the pair goes back into IPCreatePortalEdges, and
        // that edge's first ip_link call finds it through isLink.
        if (nbt.getBoolean("IPPortalLink") && node1 != null && node2 != null) {
            IPCreatePortalEdges.add(node1.getLocation(), node2.getLocation());
        }
    }
}
