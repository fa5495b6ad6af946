package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Adjusts how Create draws a fluid pipe whose side opens onto a portal placeholder: the attachment on
 * such a side is forced to a connection, and the connection model is repeated outward on that side as
 * filler quads.
 */
public final class IPCreatePortalPipeModel {
	
	/**
	 * Bit {@code direction.get3DDataValue()} set when the pipe opens onto a portal placeholder on that side.
	 */
	private static final ModelProperty<Integer> PORTAL_FACES = new ModelProperty<>();
	
	/**
	 * Distances the connection quads are shifted outward along a portal side to form the fillers.
	 */
	private static final float[] FILLER_OFFSETS = {0.25f, 0.5f};
	
	/**
	 * Size beyond which a filler cache is cleared wholesale.
	 */
	private static final int CACHE_LIMIT = 4096;
	
	/**
	 * Shifted quads keyed on their source quad, one cache per offset.
	 */
	private static final Map<BakedQuad, BakedQuad>[] MOVED =
		new Map[] {new ConcurrentHashMap<>(), new ConcurrentHashMap<>()};
	
	private IPCreatePortalPipeModel() {
	}
	
	/**
	 * Whether the pipe can flow toward this side and the neighbour there is a portal placeholder facing it.
	 */
	private static boolean opensOntoPortal(BlockAndTintGetter world, BlockPos pos, BlockState state,
		FluidTransportBehaviour transport, Direction direction) {
		return transport.canHaveFlowToward(state, direction)
			&& IPCreatePortalPipes.isPlaceholderFacing(world.getBlockState(pos.relative(direction)), direction);
	}
	
	/**
	 * The attachment to use on a side: Create's choice, unless it is some other attachment on a side that
	 * opens onto a portal.
	 */
	public static FluidTransportBehaviour.AttachmentTypes attachment(FluidTransportBehaviour.AttachmentTypes chosen,
		FluidTransportBehaviour transport, BlockAndTintGetter world, BlockPos pos, BlockState state, Direction direction) {
		// Only attachment types other than these three are replaced, so a side with no attachment
		// is never given one.
		if (
			chosen == FluidTransportBehaviour.AttachmentTypes.NONE
				|| chosen == FluidTransportBehaviour.AttachmentTypes.CONNECTION
				|| chosen == FluidTransportBehaviour.AttachmentTypes.DETAILED_CONNECTION
		) {
			// These are kept as Create chose them.
			return chosen;
		}
		if (!opensOntoPortal(world, pos, state, transport, direction)) {
			return chosen;
		}
		// This check comes after the portal test, so non-pipe blocks keep their attachment on
		// ordinary sides.
		if (!FluidPipeBlock.isPipe(state)) {
			// Blocks other than pipes get no attachment on a portal side.
			return FluidTransportBehaviour.AttachmentTypes.NONE;
		}
		// A straight pipe along this side's axis gets a plain connection, otherwise a detailed one.
		return FluidPropagator.getStraightPipeAxis(state) == direction.getAxis()
			? FluidTransportBehaviour.AttachmentTypes.CONNECTION
			: FluidTransportBehaviour.AttachmentTypes.DETAILED_CONNECTION;
	}
	
	/**
	 * Records the sides opening onto a portal into the model data, for {@link #withFillers} to find.
	 */
	public static void addPortalFaces(ModelData.Builder builder, BlockAndTintGetter world, BlockPos pos,
		BlockState state) {
		FluidTransportBehaviour transport = BlockEntityBehaviour.get(world, pos, FluidTransportBehaviour.TYPE);
		if (transport == null) {
			return;
		}
		int faces = 0;
		for (Direction direction : Direction.values()) {
			if (opensOntoPortal(world, pos, state, transport, direction)) {
				// For example, down (value 0) and east (value 5) give faces = 0b100001 = 33.
				faces |= 1 << direction.get3DDataValue();
			}
		}
		// No property is written when no side qualifies, which makes the fillers method return
		// null and leave the quads untouched.
		if (faces != 0) {
			builder.with(PORTAL_FACES, faces);
		}
	}
	
	/**
	 * For the unculled quads, returns them together with the connection model of every recorded portal
	 * side, shifted outward by each of {@link #FILLER_OFFSETS}. Returns null when there is nothing to add.
	 */
	@Nullable
	public static List<BakedQuad> withFillers(List<BakedQuad> quads, BlockState state, @Nullable Direction side,
		RandomSource random, ModelData modelData, @Nullable RenderType renderType) {
		// Fillers go only into the unculled list, so they are never dropped by face culling, and
		// only when portal sides were recorded.
		Integer faces = side == null ? modelData.get(PORTAL_FACES) : null;
		if (faces == null) {
			return null;
		}
		List<BakedQuad> filled = new ArrayList<>(quads);
		for (Direction direction : Direction.values()) {
			if ((faces & (1 << direction.get3DDataValue())) == 0) {
				continue;
			}
			PartialModel partial = AllPartialModels.PIPE_ATTACHMENTS
				.get(FluidTransportBehaviour.AttachmentTypes.ComponentPartials.CONNECTION).get(direction);
			BakedModel partialModel = partial.get();
			// A null render type means every layer is wanted; otherwise skipping here keeps
			// connection quads out of layers the partial does not use.
			if (renderType != null && !partialModel.getRenderTypes(state, random, modelData).contains(renderType)) {
				// The connection model is not drawn in this layer.
				continue;
			}
			List<BakedQuad> connector = partialModel.getQuads(state, null, random, modelData, renderType);
			for (int depth = 0; depth < FILLER_OFFSETS.length; depth++) {
				Map<BakedQuad, BakedQuad> cache = MOVED[depth];
				// Clearing the whole map instead of evicting keeps the check cheap, and entries
				// are rebuilt on demand; concurrent chunk builders may briefly recompute the same
				// quad.
				if (cache.size() > CACHE_LIMIT) {
					cache.clear();
				}
				float offset = FILLER_OFFSETS[depth];
				for (BakedQuad quad : connector) {
					// The cache is keyed only on the source quad, which is safe because each
					// directional connection partial yields its own quads, so a quad always maps
					// to the same direction.
					filled.add(cache.computeIfAbsent(quad, q -> moved(q, direction, offset)));
				}
			}
		}
		return filled;
	}
	
	/**
	 * A copy of the quad with its vertex positions moved the given distance along the face's direction.
	 */
	private static BakedQuad moved(BakedQuad quad, Direction face, float offset) {
		// The copy keeps the shared source quad's data unchanged.
		int[] vertices = quad.getVertices().clone();
		int stride = vertices.length / 4;
		// With offsets 0.25 and 0.5, a north side (step z = -1) gives copies shifted by -0.25 and
		// -0.5 on z, extending the connection outward in two layers.
		float shiftX = face.getStepX() * offset;
		float shiftY = face.getStepY() * offset;
		float shiftZ = face.getStepZ() * offset;
		for (int v = 0; v < 4; v++) {
			int at = v * stride;
			// Positions are the first three ints of each vertex, read as raw float bits; the
			// stride is derived from the array length, not assumed, so longer vertex formats still
			// work.
			vertices[at] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[at]) + shiftX);
			vertices[at + 1] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[at + 1]) + shiftY);
			vertices[at + 2] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[at + 2]) + shiftZ);
		}
		return new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(),
			quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
	}
}
