/*
 * Draws the later legs of portal-crossing lasers on the client and clips beam geometry at portal
 * planes. track keeps the set of lasers that have a trace and adds the stage listener once.
 * onStage then redraws every leg after the first that lies in the currently rendered level,
 * through drawLeg. The laser's own renderer is expected to call beforeRender to store its pose,
 * then clipToFirstLeg to cut leg 0 at the first portal, then flush. renderClippedInPortalPass
 * wraps any block entity render during a portal pass, and portalClipDepth stops nested calls from
 * being clipped a second time.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserBlockEntity;
import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserRenderer;
import dev.simulated_team.simulated.content.blocks.lasers.LaserBehaviour;
import dev.simulated_team.simulated.content.blocks.lasers.laser_pointer.LaserPointerRenderer;
import dev.simulated_team.simulated.index.SimRenderTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.mixin_create.IPLaserRendererInvoker;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPPlaneClippingBufferSource;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

public final class IPLaserPortalsClient {
	
	/**
	 * The lasers whose trace crossed a portal; their later legs are drawn in
	 * {@link #onStage}.
	 *
	 * <p>Weak, so lasers that are gone are not kept alive.
	 */
	private static final Set<LaserBehaviour> THROUGH =
		Collections.newSetFromMap(new WeakHashMap<>());
	
	/**
	 * Set by the first track call with a trace, so onStage is added to the event bus only once; it
	 * is never cleared.
	 */
	private static boolean registered;
	
	/**
	 * Non-zero while a clipped render is in progress, so nested calls are not
	 * clipped again.
	 */
	private static int portalClipDepth;
	
	/**
	 * The last pose stored by beforeRender, read by clipToFirstLeg. It is null until beforeRender
	 * first runs.
	 */
	@Nullable
	private static Matrix4f blockEntityPose;
	
	private IPLaserPortalsClient() {
	}
	
	/**
	 * Lets the common-side destination lookup resolve a dimension on the client. A null result
	 * makes continueThrough end the trace with a miss.
	 */
	@Nullable
	static Level optionalWorld(ResourceKey<Level> dimension) {
		return ClientWorldLoader.getOptionalWorld(dimension);
	}
	
	/**
	 * A null trace drops the laser, so onStage stops drawing legs for it.
	 */
	public static void track(LaserBehaviour laser, @Nullable IPLaserPortals.Trace trace) {
		if (trace == null) {
			THROUGH.remove(laser);
			return;
		}
		if (!registered) {
			registered = true;
			// Registered lazily, on the first laser that crosses a portal.
			NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, IPLaserPortalsClient::onStage);
		}
		THROUGH.add(laser);
	}
	
	/**
	 * During a portal render pass, clips the block entity's rendering to the
	 * pass's clipping plane; otherwise renders it unchanged.
	 */
	public static void renderClippedInPortalPass(
		BlockEntity blockEntity,
		PoseStack poseStack,
		MultiBufferSource bufferSource,
		Consumer<MultiBufferSource> render) {
		// Clipping applies only when no clipped render is already running, a portal pass is active
		// and the block entity has a level. In any other case the render writes straight to the
		// given buffer.
		@Nullable Plane passClip = portalClipDepth == 0 && PortalRendering.isRendering() &&
			blockEntity.getLevel() != null ?
			PortalRendering.getActiveClippingPlane() : null;
		if (passClip == null) {
			render.accept(bufferSource);
			return;
		}
		
		Vector3f[] drawingPlane = drawingPlane(
			blockEntity, poseStack.last().pose(), passClip.pos(), passClip.normal()
		);
		IPPlaneClippingBufferSource clippingBuffer =
			new IPPlaneClippingBufferSource(bufferSource, drawingPlane[0], drawingPlane[1]);
		// The depth is lowered in finally, so an exception thrown by render cannot leave every
		// later call unclipped.
		portalClipDepth++;
		try {
			render.accept(clippingBuffer);
		} finally {
			portalClipDepth--;
			clippingBuffer.flush();
		}
	}
	
	/**
	 * Remembers the block entity's pose for {@link #clipToFirstLeg}.
	 */
	public static void beforeRender(PoseStack poseStack) {
		// The matrix is copied, so later changes to the pose stack do not alter the stored pose.
		blockEntityPose = new Matrix4f(poseStack.last().pose());
	}
	
	/**
	 * Clips the beam drawn by the block entity at the first portal it crosses.
	 */
	public static MultiBufferSource clipToFirstLeg(
		AbstractLaserBlockEntity blockEntity,
		LaserBehaviour laser,
		MultiBufferSource source) {
		IPLaserPortals.Trace trace = ((IPLaserPortals.Holder) laser).ip$portalTrace();
		@Nullable Matrix4f pose = blockEntityPose;
		if (trace == null || pose == null || blockEntity.getLevel() == null) {
			return source;
		}
		
		// A non-null trace always has a first leg, because continueThrough adds a leg before it
		// returns any trace.
		IPLaserPortals.Leg first = trace.legs().get(0);
		if (first.exit() == null) {
			return source;
		}
		
		// The plane normal is turned to point from the portal hit back toward the beam start. For
		// example, with from (0,0,0), to (5,0,0) and a portal normal of (1,0,0), toward is
		// (-5,0,0), the dot product is -5, and the normal becomes (-1,0,0).
		Vec3 toward = first.from().subtract(first.to());
		Vec3 beamNormal = keepToward(first.exit().getNormal(), toward);
		Vector3f[] drawingPlane = drawingPlane(blockEntity, pose, first.to(), beamNormal);
		return new IPPlaneClippingBufferSource(source, drawingPlane[0], drawingPlane[1]);
	}
	
	public static void flush(MultiBufferSource source) {
		if (source instanceof IPPlaneClippingBufferSource clippingBuffer) {
			clippingBuffer.flush();
		}
	}
	
	private static void onStage(RenderLevelStageEvent event) {
		// Runs only at the after-block-entities stage, and does nothing while no laser is tracked.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || THROUGH.isEmpty()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		Level rendered = mc.level;
		if (rendered == null) {
			return;
		}
		Vec3 cam = event.getCamera().getPosition();
		float t = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
		boolean any = false;
		// The loop runs over a copy, so removing dead lasers inside it does not disturb iteration
		// over the weak set.
		for (LaserBehaviour laser : List.copyOf(THROUGH)) {
			BlockEntity be = laser.blockEntity;
			if (be.isRemoved() || be.getLevel() == null) {
				THROUGH.remove(laser);
				continue;
			}
			IPLaserPortals.Trace trace = ((IPLaserPortals.Holder) laser).ip$portalTrace();
			if (trace == null || !laser.shouldCast()) {
				continue;
			}
			// Leg 0 is drawn by the block entity renderer itself.
			for (int i = 1; i < trace.legs().size(); i++) {
				IPLaserPortals.Leg leg = trace.legs().get(i);
				if (leg.level() != rendered) {
					continue;
				}
				// This cast expects each tracked laser's block entity to be an
				// AbstractLaserBlockEntity.
				any |= drawLeg((AbstractLaserBlockEntity) be, laser, trace, i, cam, t, bufferSource);
			}
		}
		// The laser batch is ended only if at least one leg was drawn.
		if (any) {
			bufferSource.endBatch(SimRenderTypes.laser());
		}
	}
	
	/**
	 * Draws one later leg of a laser, transformed from the laser's frame
	 * through the portals crossed before it.
	 */
	private static boolean drawLeg(
		AbstractLaserBlockEntity be,
		LaserBehaviour laser,
		IPLaserPortals.Trace trace,
		int i,
		Vec3 cam,
		float t,
		MultiBufferSource bufferSource) {
		BlockEntityRenderer<BlockEntity> renderer =
			Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(be);
		if (!(renderer instanceof AbstractLaserRenderer laserRenderer)) {
			return false;
		}
		Vector4f colors = laserRenderer.getColors(be, t);
		// When the colour's alpha is zero or less, nothing is drawn and false is returned.
		if (colors.w <= 0f) {
			return false;
		}
		// A laser pointer with all three colour components zero draws nothing.
		if (renderer instanceof LaserPointerRenderer
			&& colors.x == 0 && colors.y == 0 && colors.z == 0) {
			return false;
		}
		
		IPLaserPortals.Leg leg = trace.legs().get(i);
		IPLaserPortals.Leg prev = trace.legs().get(i - 1);
		// Matrix4d.mul post-multiplies, so a point is moved first by the block position, then by
		// the sub-level render pose, then by the accumulated portal isometry, and last by the
		// camera offset. The laser is built at its original place and carried through each portal
		// crossed before this leg.
		Matrix4d matrix = new Matrix4d()
			.translation(-cam.x, -cam.y, -cam.z)
			.mul(matrixOf(leg.fromSource()));
		BlockPos bp = be.getBlockPos();
		if (Sable.HELPER.getContaining(be) instanceof ClientSubLevel ship) {
			matrix.mul(ship.renderPose().bakeIntoMatrix(new Matrix4d()));
		}
		matrix.translate(bp.getX(), bp.getY(), bp.getZ());
		PoseStack poseStack = new PoseStack();
		Matrix4f rendered = new Matrix4f(matrix);
		poseStack.last().pose().set(rendered);
		// The normal matrix comes from the same pose, so beam normals follow the portal rotation.
		poseStack.last().normal().set(new Matrix3f(rendered).normal());
		
		// Clip the leg to the portal it entered through, the portal it exits
		// through, and the active portal pass.
		MultiBufferSource source = bufferSource;
		List<IPPlaneClippingBufferSource> clips = new ArrayList<>();
		// The entry plane sits where the previous leg hit its portal, mapped into this dimension.
		// Its normal is turned toward this leg's end point.
		@Nullable Portal entry = prev.exit();
		if (entry != null) {
			Vec3 collar = entry.transformPoint(prev.to());
			Vec3 normal = keepToward(
				entry.transformLocalVecNonScale(entry.getNormal()), leg.to().subtract(collar)
			);
			source = clip(source, clips, collar.subtract(cam), normal);
		}
		if (leg.exit() != null) {
			// The exit plane sits at this leg's end, and its normal is turned back toward the
			// leg's start. The offsets are camera-relative to match the matrix built above.
			source = clip(source, clips, leg.to().subtract(cam), keepToward(leg.exit().getNormal(), leg.from().subtract(leg.to())));
		}
		if (PortalRendering.isRendering()) {
			Plane passClip = PortalRendering.getActiveClippingPlane();
			if (passClip != null) {
				source = clip(source, clips, passClip.pos().subtract(cam), passClip.normal());
			}
		}
		
		IPLaserRendererInvoker invoker = (IPLaserRendererInvoker) laserRenderer;
		poseStack.pushPose();
		invoker.ip$transformPose(be, laser, poseStack);
		invoker.ip$createLaser(colors, poseStack, source, laser.getRange(), laserRenderer.getLaserLength(laser));
		poseStack.popPose();
		// Each new clip wraps the previous one, so the newest clip is flushed first. Its output
		// then reaches the older clips before they flush in turn.
		for (int c = clips.size() - 1; c >= 0; c--) {
			clips.get(c).flush();
		}
		return true;
	}
	
	private static MultiBufferSource clip(
		MultiBufferSource source, List<IPPlaneClippingBufferSource> clips, Vec3 offset, Vec3 normal) {
		// The constructor takes the normal first and the point second, the same order that
		// drawingPlane returns.
		IPPlaneClippingBufferSource clip = new IPPlaneClippingBufferSource(
			source,
			new Vector3f((float) normal.x, (float) normal.y, (float) normal.z),
			new Vector3f((float) offset.x, (float) offset.y, (float) offset.z)
		);
		clips.add(clip);
		return clip;
	}

	/**
	 * The normal, flipped if needed so that it points toward {@code toward}.
	 */
	private static Vec3 keepToward(Vec3 normal, Vec3 toward) {
		// A dot product of zero keeps the normal unchanged.
		return normal.dot(toward) >= 0 ? normal : normal.scale(-1);
	}
	
	/**
	 * The translation and rotation of an isometry as a matrix.
	 */
	private static Matrix4d matrixOf(IPPortalIsometry isometry) {
		Vec3 t = isometry.translation();
		// The rotation is applied before the translation, so a point p maps to R·p + t.
		return new Matrix4d().translation(t.x, t.y, t.z).rotate(new Quaterniond(isometry.rotation()));
	}
	
	/**
	 * Maps a world point and normal into the block entity's drawing space,
	 * undoing the sub-level render pose if the block entity is on one.
	 * Returns the normal, then the point.
	 */
	private static Vector3f[] drawingPlane(
		BlockEntity blockEntity, Matrix4fc renderPose, Vec3 point, Vec3 normal) {
		BlockPos bp = blockEntity.getBlockPos();
		Vector3d rel = new Vector3d(point.x, point.y, point.z);
		Vector3d relNormal = new Vector3d(normal.x, normal.y, normal.z);
		// On a sub-level, the point goes through the inverse render pose, while the normal is only
		// rotated by the conjugate orientation, since a direction takes no translation.
		if (Sable.HELPER.getContaining(blockEntity) instanceof ClientSubLevel ship) {
			ship.renderPose().transformPositionInverse(rel);
			new Quaterniond(ship.renderPose().orientation()).conjugate().transform(relNormal);
		}
		// The point is made relative to the block position, because the block entity's render pose
		// places the block origin at its own origin.
		rel.sub(bp.getX(), bp.getY(), bp.getZ());
		Vector3f pointInDrawing = renderPose.transformPosition(new Vector3f(
			(float) rel.x, (float) rel.y, (float) rel.z));
		// The direction is normalised again, because the render pose may include scaling.
		Vector3f drawingNormal = renderPose.transformDirection(new Vector3f(
			(float) relNormal.x, (float) relNormal.y, (float) relNormal.z)).normalize();
		return new Vector3f[]{drawingNormal, pointInDrawing};
	}
	
}
