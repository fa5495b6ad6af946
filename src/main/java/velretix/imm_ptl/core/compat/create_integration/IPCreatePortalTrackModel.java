package velretix.imm_ptl.core.compat.create_integration;

import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps the models of track shapes that end at a portal: quads lying in the plane
 * on the portal side are dropped, and the portal-track textures are swapped
 * according to the block under the portal.
 */
public final class IPCreatePortalTrackModel {
	/**
	 * Tolerance for a vertex coordinate to count as lying in the cut plane.
	 */
	private static final float PLANE_EPSILON = 1.0e-4f;
	
	/**
	 * The index of {@code u} inside one vertex of a baked quad's vertex data.
	 */
	private static final int UV_OFFSET = 4;
	
	/**
	 * How many blocks below the portal are searched for its frame.
	 */
	private static final int FRAME_SEARCH = 2;
	
	/**
	 * Texture names matched against a quad sprite's name to pick which quads Glow swaps.
	 */
	private static final ResourceLocation PORTAL_TRACK =
		ResourceLocation.fromNamespaceAndPath("create", "block/portal_track");
	private static final ResourceLocation PORTAL_TRACK_MIP =
		ResourceLocation.fromNamespaceAndPath("create", "block/portal_track_mip");
	
	private static final ModelProperty<Glow> GLOW = new ModelProperty<>();
	
	/**
	 * The texture set for a track ending at a portal, chosen by
	 * {@link IPCreatePortalTrackModel.SeamCut#getModelData} from the portal the track
	 * touches. Quads whose texture is not in the map are left untouched.
	 */
	enum Glow {
		/** Create's own textures. Untouched. */
		CREATE(Map.of()),
		GOLD(Map.of(
			PORTAL_TRACK, ResourceLocation.fromNamespaceAndPath("immersive_portals", "block/create_portal_track_gold"),
			PORTAL_TRACK_MIP, ResourceLocation.fromNamespaceAndPath("immersive_portals", "block/create_portal_track_gold_mip")
		)),
		/**
		 * Anything else: the portal-track textures become the standard track ones.
		 */
		PLAIN(Map.of(
			PORTAL_TRACK, create("standard_track"),
			PORTAL_TRACK_MIP, create("standard_track_mip")
		));
		
		final Map<ResourceLocation, ResourceLocation> textures;
		
		Glow(Map<ResourceLocation, ResourceLocation> textures) {
			this.textures = textures;
		}
	}
	
	private static ResourceLocation create(String texture) {
		return ResourceLocation.fromNamespaceAndPath("create", "block/" + texture);
	}
	
	private IPCreatePortalTrackModel() {}
	
	public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
		Map<ModelResourceLocation, BakedModel> models = event.getModels();
		// Runs over every registered block, so any block that is a TrackBlock gets its
		// portal-ending shapes wrapped.
		for (Block block : BuiltInRegistries.BLOCK) {
			if (!(block instanceof TrackBlock)) {
				continue;
			}
			for (BlockState state : block.getStateDefinition().getPossibleStates()) {
				Direction portalSide = portalSide(state.getValue(TrackBlock.SHAPE));
				if (portalSide == null) {
					continue;
				}
				ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
				BakedModel model = models.get(location);
				// Never wrap a model twice.
				if (model == null || model instanceof SeamCut) {
					continue;
				}
				models.put(location, new SeamCut(model, portalSide));
			}
		}
	}
	
	/**
	 * The side a portal-ending track shape leads into, or {@code null} for other shapes.
	 */
	@Nullable
	private static Direction portalSide(TrackShape shape) {
		return switch (shape) {
			case TN -> Direction.NORTH;
			case TS -> Direction.SOUTH;
			case TE -> Direction.EAST;
			case TW -> Direction.WEST;
			default -> null;
		};
	}
	
	/**
	 * Picks the glow from the first block below the portal that is not part of it.
	 */
	static Glow glowFor(BlockAndTintGetter level, BlockPos portalPos) {
		BlockState portal = level.getBlockState(portalPos);
		if (portal.is(Blocks.END_PORTAL)) {
			return Glow.CREATE;
		}
		BlockPos.MutableBlockPos pos = portalPos.mutable();
		// Checks at most FRAME_SEARCH blocks down; each portal block passed uses one step.
		for (int i = 0; i < FRAME_SEARCH; i++) {
			BlockState below = level.getBlockState(pos.move(Direction.DOWN));
			// Look past further blocks of the portal itself.
			if (below.getBlock() == portal.getBlock()) {
				continue;
			}
			if (below.is(Blocks.GLOWSTONE)) {
				return Glow.GOLD;
			}
			// Any block whose registry path contains "obsidian" keeps Create's textures;
			// everything else that is not glowstone gets PLAIN.
			return BuiltInRegistries.BLOCK.getKey(below.getBlock()).getPath().contains("obsidian")
				? Glow.CREATE
				: Glow.PLAIN;
		}
		// Nothing but portal blocks below: keep Create's textures.
		return Glow.CREATE;
	}
	
	private static final class SeamCut extends BakedModelWrapper<BakedModel> {
		private final Direction portalSide;
		private final Direction.Axis axis;
		private final float plane;
		
		/**
		 * Retextured copies per glow, keyed by the quad they replace. Both entries
		 * exist up front so this map itself is never modified.
		 */
		private final Map<Glow, Map<BakedQuad, BakedQuad>> retextured =
			new EnumMap<>(Map.of(Glow.GOLD, new ConcurrentHashMap<>(), Glow.PLAIN, new ConcurrentHashMap<>()));
		
		SeamCut(BakedModel original, Direction portalSide) {
			super(original);
			this.portalSide = portalSide;
			this.axis = portalSide.getAxis();
			// The cut plane is the block face on the portal side in model space: 1.5 for a
			// positive direction, -0.5 for a negative one.
			this.plane = 0.5f + portalSide.getAxisDirection().getStep();
		}
		
		@Override
		public @NotNull ModelData getModelData(@NotNull BlockAndTintGetter level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull ModelData modelData) {
			ModelData data = super.getModelData(level, pos, state, modelData);
			Glow glow = glowFor(level, pos.relative(portalSide));
			// CREATE adds no property, so getQuads then sees a null glow and swaps nothing.
			return glow == Glow.CREATE ? data : data.derive().with(GLOW, glow).build();
		}
		
		@Override
		public @NotNull List<BakedQuad> getQuads(
			@Nullable BlockState state, @Nullable Direction side,
			@NotNull RandomSource rand, @NotNull ModelData extraData, @Nullable RenderType renderType
		) {
			List<BakedQuad> quads = super.getQuads(state, side, rand, extraData, renderType);
			Glow glow = extraData.get(GLOW);
			// The per-glow caches are ConcurrentHashMaps because getQuads may be called from
			// several render threads.
			Map<BakedQuad, BakedQuad> swapped = glow == null ? null : retextured.get(glow);
			
			// The list is copied only once a quad is dropped or swapped.
			List<BakedQuad> kept = null;
			for (int i = 0; i < quads.size(); i++) {
				BakedQuad quad = quads.get(i);
				// A quad in the cut plane is dropped; otherwise it is swapped for the cached
				// retexture when a glow is set, or kept.
				BakedQuad shown = liesInPlane(quad)
					? null
					: swapped == null ? quad : swapped.computeIfAbsent(quad, q -> retexture(q, glow));
				
				// Until the first change, quads are returned as the original list with no copy.
				if (shown == quad && kept == null) {
					continue;
				}
				if (kept == null) {
					// Copies the unchanged prefix before the first dropped or swapped quad.
					kept = new ArrayList<>(quads.subList(0, i));
				}
				if (shown != null) {
					kept.add(shown);
				}
			}
			return kept == null ? quads : kept;
		}
		
		private boolean liesInPlane(BakedQuad quad) {
			int[] vertices = quad.getVertices();
			// Assumes four vertices per quad; stride is the ints per vertex.
			int stride = vertices.length / 4;
			// Relies on the position being the first three ints of a vertex, x,y,z matching Axis
			// ordinal order X,Y,Z.
			int offset = axis.ordinal();
			for (int v = 0; v < 4; v++) {
				float coordinate = Float.intBitsToFloat(vertices[v * stride + offset]);
				// All four vertices must lie within PLANE_EPSILON of the plane; one off-plane
				// vertex keeps the quad.
				if (Math.abs(coordinate - plane) > PLANE_EPSILON) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Re-aims a quad's {@code u,v} into the replacement texture rather than swapping
	 * the sprite alone, since the UVs address the texture in atlas space.
	 */
	private static BakedQuad retexture(BakedQuad quad, Glow glow) {
		TextureAtlasSprite from = quad.getSprite();
		ResourceLocation replacement = glow.textures.get(from.contents().name());
		if (replacement == null) {
			return quad;
		}
		
		TextureAtlas atlas = Minecraft.getInstance().getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
		TextureAtlasSprite to = atlas.getSprite(replacement);
		// If the replacement texture is not in the atlas, the original quad is kept rather than
		// drawing the missing texture.
		if (to.contents().name().equals(MissingTextureAtlasSprite.getLocation())) {
			return quad;
		}
		
		int[] vertices = quad.getVertices().clone();
		int stride = vertices.length / 4;
		for (int v = 0; v < 4; v++) {
			int u = v * stride + UV_OFFSET;
			// Converts the atlas u to an offset within the old sprite, then maps that offset into
			// the new sprite's atlas range; v likewise.
			vertices[u] = Float.floatToRawIntBits(to.getU(from.getUOffset(Float.intBitsToFloat(vertices[u]))));
			vertices[u + 1] = Float.floatToRawIntBits(to.getV(from.getVOffset(Float.intBitsToFloat(vertices[u + 1]))));
		}
		return new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), to, quad.isShade(), quad.hasAmbientOcclusion());
	}
}
