/*
 * Extends Create's pipe attachment model so that pipe sides meeting a portal render differently.
 * While model data is gathered, each side's rim attachment is first computed by Create, then
 * passed through IPCreatePortalPipeModel.attachment. After gatherModelData returns, addPortalFaces
 * adds to the builder it produced. When withFillers returns a list, that list replaces the quads
 * returned by getQuads; a null return keeps Create's quads.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.PipeAttachmentModel;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipeModel;

@Mixin(value = PipeAttachmentModel.class, remap = false)
public abstract class MixinPipeAttachmentModel_PortalPipes {

    @WrapOperation(
        method = "gatherModelData",
        at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/fluids/FluidTransportBehaviour;getRenderedRimAttachment(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/Direction;)Lcom/simibubi/create/content/fluids/FluidTransportBehaviour$AttachmentTypes;")
    )
    private FluidTransportBehaviour.AttachmentTypes ip$portalAttachment(
        FluidTransportBehaviour behaviour,
        BlockAndTintGetter world,
        BlockPos pos,
        BlockState state,
        Direction direction,
        Operation<FluidTransportBehaviour.AttachmentTypes> original
    ) {
        // Create's value is computed first and handed over with every original argument, so the
        // portal model can keep it or replace it.
        var attachment = original.call(behaviour, world, pos, state, direction);
        return IPCreatePortalPipeModel.attachment(attachment, behaviour, world, pos, state, direction);
    }

    /**
     * Placed at RETURN, so the portal faces are added to the very builder that gatherModelData
     * returns.
     */
    @Inject(method = "gatherModelData", at = @At("RETURN"))
    private void ip$portalFaces(
        ModelData.Builder builder,
        BlockAndTintGetter world,
        BlockPos pos,
        BlockState state,
        ModelData blockEntityData,
        CallbackInfoReturnable<ModelData.Builder> cir
    ) {
        // Only the world, position and state are passed on; blockEntityData is not used here.
        IPCreatePortalPipeModel.addPortalFaces(cir.getReturnValue(), world, pos, state);
    }

    @Inject(method = "getQuads", at = @At("RETURN"), cancellable = true)
    private void ip$portalFillers(
        BlockState state,
        Direction direction,
        RandomSource random,
        ModelData modelData,
        RenderType renderType,
        CallbackInfoReturnable<List<BakedQuad>> cir
    ) {
        // Receives Create's quad list plus all query arguments; a null result means nothing to
        // add.
        var result = IPCreatePortalPipeModel.withFillers(cir.getReturnValue(), state, direction, random, modelData, renderType);
        if (result != null) {
            // setReturnValue on a callback is allowed only when the injection is cancellable,
            // hence cancellable = true above.
            cir.setReturnValue(result);
        }
    }
}
