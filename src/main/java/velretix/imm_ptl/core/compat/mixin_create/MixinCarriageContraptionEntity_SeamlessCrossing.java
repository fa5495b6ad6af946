package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;
import velretix.imm_ptl.core.compat.create_integration.IPCreateClientCarriageDriver;
import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainSides;

/**
 * Both injections are optional, so a Create build without these methods loads without them.
 */
@Mixin(value = CarriageContraptionEntity.class, remap = false)
public class MixinCarriageContraptionEntity_SeamlessCrossing {
    // a carriage in a crossing shows no portal particles
    @Inject(method = "spawnPortalParticles", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void ip_noSeamParticles(CallbackInfo ci) {
        // Any non-null crossing suppresses particles, whichever side of the portal this copy is
        // on.
        if (IPCreateCarriageCrossingClient.crossingOf((CarriageContraptionEntity) (Object) this) != null) {
            ci.cancel();
        }
    }

    /**
     * Places a client copy whose points are not initialised yet.
     */
    @Inject(method = "tickContraption", at = @At("RETURN"), require = 0, expect = 0)
    private void ip_alignNewCopy(CallbackInfo ci) {
        // Runs after Create's own tick, so it only fills in what that tick left unplaced.
        CarriageContraptionEntity self = (CarriageContraptionEntity) (Object) this;
        Carriage carriage = self.getCarriage();
        if (IPCreateCarriageCrossing.STOCK || carriage == null
            || !self.level().isClientSide() || self.isRemoved()) {
            // stock Create, no bound carriage, server side or removed
            return;
        }
        // the record of this copy, else the one of its dimension
        var own = IPCreateTrainSides.recordOf(carriage, self);
        // dce is never null here only if getDimensional returns a record for this level.
        var dce = own != null ? own : carriage.getDimensional(self.level());
        if (dce.pointsInitialised) {
            return;
        }
        // Checked before the anchors, so a copy with no point on its side keeps following even
        // while anchors are missing.
        if (!IPCreateCarriageCrossing.hasPointIn(carriage, IPCreateTrainSides.keyOf(self))) {
            // no point of the carriage on this copy's side: drop the interpolation and follow
            self.xo = self.getX();
            self.yo = self.getY();
            self.zo = self.getZ();
            IPCreateCarriageCrossingClient.follow(self);
            return;
        }
        // Either anchor being null would make alignEntity place the copy from incomplete data.
        if (dce.positionAnchor == null || dce.rotationAnchors.either(a -> a == null)) {
            // never place without anchors
            return;
        }
        // A copy that drives itself is aligned by Create's own path.
        if (!IPCreateClientCarriageDriver.isDrivenByOther(carriage, self)) {
            // only copies driven by another copy are placed here
            return;
        }
        // Old position equals current first, so the jump made by alignEntity is not interpolated
        // from a stale spot.
        self.xo = self.getX();
        self.yo = self.getY();
        self.zo = self.getZ();
        dce.alignEntity(self);
        // Cleared so the next sync update is treated as a move rather than an initial snap.
        self.firstPositionUpdate = false;
        self.validForRender = true;
    }
}
