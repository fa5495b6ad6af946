/*
 * Draws the far half of each straddling ship into this renderer's frame and stops vanilla from
 * cracking blocks on a cut part. Both injected hooks act only when this renderer's level is the
 * client's current level. Each walks the ships given by IPStraddleRender.forEachProjection. The
 * entity hook runs first, before the global block entities. The crack hook runs just before the
 * debug renderer. The wrapped renderBreakingTexture call filters vanilla's own crack pass for this
 * level, the opposite of what the crack hook draws for ship levels.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.SortedSet;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleRender;

/**
 * Straddle far-half rendering on the dimension's own render. For every
 * projected ship this draws the entities the ship carries and the break
 * cracks of its blocks, and it suppresses vanilla's break cracks on the
 * cut-away part of a straddling ship.
 */
@Mixin(LevelRenderer.class)
public abstract class MixinLevelRenderer_StraddleFarHalf {
	/**
	 * May be null; compared by identity with the client's current level to tell this renderer from
	 * the other per-dimension renderers.
	 */
	@Shadow
	@Nullable
	private ClientLevel level;
	
	/**
	 * Supplies bufferSource() for ship entities and crumblingBufferSource() for ship cracks.
	 */
	@Shadow
	@Final
	private RenderBuffers renderBuffers;
	
	/**
	 * A scratch quaternion reused by every crack draw; set() overwrites it each time, so nothing
	 * carries from one block to the next.
	 */
	@Unique
	private final Quaternionf ip_orientation = new Quaternionf();
	
	/**
	 * Called with the camera position and a fresh identity PoseStack, so vanilla applies its own
	 * camera-relative offset.
	 */
	@Shadow
	protected abstract void renderEntity(
		Entity entity, double cameraX, double cameraY, double cameraZ,
		float partialTick, PoseStack poseStack,
		MultiBufferSource buffers
	);
	
	/**
	 * The entities contained in each projected ship, found inside the ship's
	 * plot bounds and drawn before the global block entities
	 */
	@Inject(
		method = "renderLevel",
		at = @At(
			value = "FIELD",
			target = "Lnet/minecraft/client/renderer/LevelRenderer;globalBlockEntities:Ljava/util/Set;",
			shift = At.Shift.BEFORE,
			ordinal = 0
		),
		require = 0
	)
	private void ip_farHalfEntities(
		DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
		GameRenderer gameRenderer, LightTexture lightTexture,
		Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci
	) {
		// Runs only on the renderer of the level the player is in; renderers for other dimensions
		// draw nothing here.
		if (level == null || level != Minecraft.getInstance().level) {
			return;
		}
		Vec3 cameraPos = camera.getPosition();
		MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
		IPStraddleRender.forEachProjection(ship -> {
			// Plot bounds hold inclusive block coordinates, so the max gets +1 to become the
			// AABB's exclusive end, then one block of margin is added on every side; a plot from 0
			// to 15 becomes 0..16, then -1..17.
			BoundingBox3ic plot = ship.getPlot().getBoundingBox();
			AABB box = new AABB(
				plot.minX(), plot.minY(), plot.minZ(),
				plot.maxX() + 1, plot.maxY() + 1, plot.maxZ() + 1
			).inflate(1.0);
			// The search runs in the ship's level, and it drops removed entities, the camera's own
			// entity and anything carried by a different ship.
			for (Entity entity : ship.getLevel().getEntities(
				(Entity) null, box,
				e -> !e.isRemoved() && e != camera.getEntity() &&
					Sable.HELPER.getContaining(e) == ship
			)) {
				float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
				renderEntity(
					entity, cameraPos.x, cameraPos.y, cameraPos.z,
					partialTick, new PoseStack(), buffers
				);
			}
		});
	}
	
	/**
	 * The break cracks of each projected ship, read from the destruction
	 * progress of the ship level's renderer and drawn in the ship's render
	 * pose, for blocks owned by that ship whose block entity is kept
	 */
	@Inject(
		method = "renderLevel",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/debug/DebugRenderer;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;DDD)V"
		),
		require = 0
	)
	private void ip_farHalfCracks(
		DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
		GameRenderer gameRenderer, LightTexture lightTexture,
		Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci
	) {
		if (level == null || level != Minecraft.getInstance().level) {
			return;
		}
		Vec3 cameraPos = camera.getPosition();
		BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();
		IPStraddleRender.forEachProjection(ship -> {
			ClientLevel shipLevel = ship.getLevel();
			LevelRenderer shipRenderer =
				ClientWorldLoader.getWorldRenderer(shipLevel.dimension());
			if (shipRenderer == null) {
				return;
			}
			Long2ObjectMap<SortedSet<BlockDestructionProgress>> progress =
				((IPLevelRendererDestructionAccessor) shipRenderer)
					.ip_getDestructionProgress();
			// Nothing is cracking in that dimension, so the pose lookup and the loop are skipped.
			if (progress.isEmpty()) {
				return;
			}
			// Read once per ship and applied to every crack of that ship.
			Pose3dc pose = ship.renderPose();
			for (ObjectIterator<Long2ObjectMap.Entry<SortedSet<BlockDestructionProgress>>> iterator =
				progress.long2ObjectEntrySet().iterator(); iterator.hasNext(); ) {
				Long2ObjectMap.Entry<SortedSet<BlockDestructionProgress>> entry = iterator.next();
				SortedSet<BlockDestructionProgress> stages = entry.getValue();
				// Skipped because last() would throw on an empty sorted set.
				if (stages == null || stages.isEmpty()) {
					continue;
				}
				BlockPos pos = BlockPos.of(entry.getLongKey());
				// Only blocks owned by this very ship whose block entity the straddle keeps get a
				// crack; blocks of other ships and of the cut part are passed over.
				SubLevel subLevel = IPStraddleCut.shipAt(shipLevel, pos);
				if (!(subLevel instanceof ClientSubLevel owner) ||
					owner != ship || !IPStraddleRender.keepsBlockEntity(ship, pos)) {
					continue;
				}
				// Maps the block's minimum corner from plot space into the world through the
				// ship's render pose.
				Vec3 corner = pose.transformPosition(new Vec3(
					pos.getX(), pos.getY(), pos.getZ()
				));
				PoseStack poseStack = new PoseStack();
				// The camera-relative translation comes before the rotation, so the block turns
				// about its own corner and not about the camera.
				poseStack.translate(
					corner.x - cameraPos.x, corner.y - cameraPos.y, corner.z - cameraPos.z
				);
				poseStack.mulPose(ip_orientation.set(pose.orientation()));
				// The stage drawn comes from the last element of the sorted set, which picks the
				// destroy render type. The decal generator maps the crack texture through the
				// current pose.
				VertexConsumer consumer = new SheetedDecalTextureGenerator(
					renderBuffers.crumblingBufferSource().getBuffer(
						ModelBakery.DESTROY_TYPES.get(stages.last().getProgress())
					),
					poseStack.last(), 1.0f
				);
				// The state and model data come from the ship level, where the block actually
				// lives.
				blockRenderer.renderBreakingTexture(
					shipLevel.getBlockState(pos), pos, shipLevel,
					poseStack, consumer, shipLevel.getModelData(pos)
				);
			}
		});
	}
	
	/**
	 * Skips vanilla's break-crack overlay on blocks of the cut-away part of a
	 * straddling ship
	 */
	@WrapOperation(
		method = "renderLevel",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/block/BlockRenderDispatcher;renderBreakingTexture(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/BlockAndTintGetter;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/neoforged/neoforge/client/model/data/ModelData;)V"
		),
		require = 0
	)
	private void ip_noCrackOnCutPart(
		BlockRenderDispatcher dispatcher,
		BlockState state, BlockPos pos, BlockAndTintGetter getter,
		PoseStack poseStack, VertexConsumer consumer, ModelData modelData,
		Operation<Void> original
	) {
		// With no level the check is skipped and vanilla draws the crack as usual.
		if (level != null) {
			ClientSubLevel ship = IPStraddleRender.cutShipAt(level, pos);
			// A crack is dropped only on a cut ship's block whose block entity is not kept; every
			// other block falls through to vanilla.
			if (ship != null && !IPStraddleRender.keepsBlockEntity(ship, pos)) {
				return;
			}
		}
		original.call(dispatcher, state, pos, getter, poseStack, consumer, modelData);
	}
}
