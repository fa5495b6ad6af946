package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.RopeStrandRenderer;

import net.createmod.catnip.render.SuperByteBuffer;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPPlaneClampingVertexConsumer;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRopes;

/**
 * Renders ropes that straddle a portal plane: the render pose is replaced by the
 * real one, rope segments are cut along the plane and knots on the hidden side
 * are skipped.
 */
@Mixin(
        targets = "dev.simulated_team.simulated.content.blocks.rope.strand.client.RopeStrandRenderer",
        remap = false
)
public abstract class MixinRopeStrandRenderer_StraddleCut {

    /**
     * Replaces the sub-level's render pose with {@link IPStraddleRender#realRenderPose}.
     */
    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/ClientSubLevel;renderPose()Ldev/ryanhcode/sable/companion/math/Pose3dc;"
            ),
            require = 0
    )
    private static Pose3dc ip_realPose(ClientSubLevel ship) {
        // All injectors use require = 0, so if the target method changes they are skipped and the
        // rope draws with the unmodified pose.
        return IPStraddleRender.realRenderPose(ship);
    }
    
    // a segment that needs no cut is drawn as usual. Otherwise it is either drawn
    // through a vertex consumer that clamps it to the plane, or drawn once per
    // visible part, translated and scaled along Y to that part.
    @WrapOperation(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
                    ordinal = 1
            ),
            require = 0
    )
    private static void ip_skipHiddenSegment(
            SuperByteBuffer byteBuffer, PoseStack poseStack, VertexConsumer vertexConsumer, Operation<Void> op,
            @Local(argsOnly = true) SmartBlockEntity blockEntity, @Local(ordinal = 0) Vector3d segmentStart,
            @Local(ordinal = 1) RopeStrandRenderer.RopeRenderPoint segmentEndPoint
    ) {
        IPStraddleRopes.SegmentCut cut = IPStraddleRopes.segmentCut(
                blockEntity, segmentStart, segmentEndPoint.position()
        );
        // A null cut means the segment lies fully on one side and needs no change.
        if (cut == null) {
            op.call(byteBuffer, poseStack, vertexConsumer);
            return;
        }
        if (cut.clamp() != null) {
            // the segment's clamp point and local axis in the draw's space
            Matrix4f pose = poseStack.last().pose();
            // The rope model spans 0..1 along local Y with its centre at 0.5 in X and Z, so
            // cut.clamp().at() is a fraction along the segment.
            Vector3f clampPoint = pose.transformPosition(new Vector3f(0.5F, (float) cut.clamp().at(), 0.5F));
            Vector3f axis = pose.transformDirection(new Vector3f(0F, 1F, 0F));
            Vector3f normal = new Vector3f(
                    (float) cut.clamp().normal().x,
                    (float) cut.clamp().normal().y,
                    (float) cut.clamp().normal().z
            );
            // move the clamp point back along the normal by the seam reach
            Vector3f awayFromMouth = new Vector3f(normal).mul((float) IPStraddleRender.seamReach());
            clampPoint.sub(awayFromMouth);
            // The dot product is compared with 5% of the axis length; for a unit axis, clamping is
            // used only when the angle between axis and normal has |cos| above 0.05. Below that,
            // clamping would squash the segment, so the parts fall back to scaling.
            if (Math.abs(normal.dot(axis)) > 0.05F * axis.length()) {
                // the axis is not nearly parallel to the plane, so clamp the vertices
                op.call(byteBuffer, poseStack, new IPPlaneClampingVertexConsumer(
                        vertexConsumer, normal, clampPoint, axis
                ));
                return;
            }
        }
        // Each part is a [start, end] pair along the segment; for example [0.2, 0.7] translates by
        // 0.2 and scales Y by 0.5. An empty parts list draws nothing.
        for (double[] part : cut.parts()) {
            // Push and pop keep each part's translate and scale from leaking into the next part or
            // the rest of the render.
            poseStack.pushPose();
            poseStack.translate(0.0, part[0], 0.0);
            poseStack.scale(1.0F, (float) (part[1] - part[0]), 1.0F);
            op.call(byteBuffer, poseStack, vertexConsumer);
            poseStack.popPose();
        }
    }

    // draw the knot only when it is kept on this side of the cut
    @WrapOperation(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/createmod/catnip/render/SuperByteBuffer;renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V",
                    ordinal = 0
            ),
            require = 0
    )
    private static void ip_trimKnot(
            SuperByteBuffer byteBuffer, PoseStack poseStack, VertexConsumer vertexConsumer, Operation<Void> op,
            @Local(argsOnly = true) SmartBlockEntity blockEntity, @Local(ordinal = 0) Vector3d previousPoint
    ) {
        // The knot at the previous point is skipped when that point is on the hidden side of the
        // plane.
        if (IPStraddleRopes.keepsKnot(blockEntity, previousPoint)) {
            op.call(byteBuffer, poseStack, vertexConsumer);
        }
    }
}
