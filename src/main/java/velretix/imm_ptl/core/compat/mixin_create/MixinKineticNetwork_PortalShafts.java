package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPPortalShaftEnd;

/**
 * Credits a portal shaft end's capacity and load to the kinetic network it
 * belongs to, and registers such ends as network sources.
 */
@Mixin(value = KineticNetwork.class, remap = false)
public abstract class MixinKineticNetwork_PortalShafts {
    
    @Shadow
    public Map<KineticBlockEntity, Float> sources;
    @Shadow
    public Map<KineticBlockEntity, Float> members;
    
    @Shadow
    private float unloadedCapacity;
    @Shadow
    private float unloadedStress;
    
    /**
     * Lent capacity is added on top of whatever Create computes, for every query on this end.
     */
    @Inject(method = "getActualCapacityOf", at = @At("RETURN"), cancellable = true)
    private void ip$portalCapacity(KineticBlockEntity be, CallbackInfoReturnable<Float> cir) {
        float lent = ((IPPortalShaftEnd) be).ip$getPortalCapacity();
        if (lent != 0) {
            cir.setReturnValue(cir.getReturnValueF() + lent);
        }
    }
    
    @Inject(method = "getActualStressOf", at = @At("RETURN"), cancellable = true)
    private void ip$portalLoad(KineticBlockEntity be, CallbackInfoReturnable<Float> cir) {
        float load = ((IPPortalShaftEnd) be).ip$getPortalLoad();
        if (load != 0) {
            cir.setReturnValue(cir.getReturnValueF() + load);
        }
    }
    
    /**
     * Registers a new member as a source when it has a portal speed or lends
     * portal capacity.
     */
    @Inject(method = "add", at = @At("HEAD"))
    private void ip$addPortalSource(KineticBlockEntity be, CallbackInfo ci) {
        // Only the first add of a block entity registers it. putIfAbsent keeps a source value
        // already present in the map.
        if (!members.containsKey(be) && ip$countsCapacity((IPPortalShaftEnd) be)) {
            sources.putIfAbsent(be, 0f);
        }
    }
    
    /**
     * Same as {@link #ip$addPortalSource} for silent adds, and also takes the
     * portal capacity and load out of the network's unloaded totals.
     */
    @Inject(method = "addSilently", at = @At("HEAD"))
    private void ip$addPortalSourceSilently(KineticBlockEntity be, float lastCapacity, float lastStress, CallbackInfo ci) {
        if (members.containsKey(be)) {
            return;
        }
        IPPortalShaftEnd end = (IPPortalShaftEnd) be;
        if (ip$countsCapacity(end)) {
            sources.putIfAbsent(be, 0f);
        }
        // Keep the portal share out of the unloaded totals, since it is added
        // back through getActualCapacityOf / getActualStressOf.
        unloadedCapacity -= end.ip$getPortalCapacity();
        unloadedStress -= end.ip$getPortalLoad();
    }
    
    /**
     * Whether this portal end should count as a source: it has a portal speed or
     * lends portal capacity.
     */
    @Unique
    private static boolean ip$countsCapacity(IPPortalShaftEnd end) {
        // Either condition alone is enough; load alone does not make an end a source.
        return end.ip$getPortalSpeed() != 0 || end.ip$getPortalCapacity() != 0;
    }
    
    @Inject(method = "remove", at = @At("HEAD"))
    private void ip$removePortalSource(KineticBlockEntity be, CallbackInfo ci) {
        // The source entry is dropped only for a block entity that really was a member.
        if (members.containsKey(be)) {
            sources.remove(be);
        }
    }
    
}
