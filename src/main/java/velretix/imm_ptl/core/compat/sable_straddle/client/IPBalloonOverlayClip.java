package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.logging.LogUtils;

import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.effect.HeatedCulledRenderRegion;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.shader.processor.ShaderPreProcessor;
import foundry.veil.api.client.render.shader.program.ShaderProgram;
import foundry.veil.platform.VeilEventPlatform;

import io.github.ocelot.glslprocessor.api.GlslInjectionPoint;
import io.github.ocelot.glslprocessor.api.GlslParser;
import io.github.ocelot.glslprocessor.api.node.GlslTree;
import io.github.ocelot.glslprocessor.api.node.function.GlslFunctionNode;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * Cuts Aeronautics' hot-air balloon overlay at the straddle seam. The
 * overlay's vertex shader is patched to write a clip distance from a plane
 * uniform, and the render site enables {@code GL_CLIP_DISTANCE0 + 1} around
 * the draw when the owning ship straddles a portal.
 */
public final class IPBalloonOverlayClip {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final String UNIFORM = "ipa_BalloonClip";

	private static boolean logged;

	private IPBalloonOverlayClip() {
	}

	public static void init() {
		VeilEventPlatform.INSTANCE.onVeilAddShaderProcessors((provider, registry) ->
			registry.addPreprocessor(IPBalloonOverlayClip::patchShader));
	}

	/**
	 * Patches only aeronautics vertex source files whose path ends in hot_air_overlay, with or
	 * without .vsh, such as a path under shaders/. Any parse failure is logged and the shader is
	 * left as it was.
	 */
	private static void patchShader(ShaderPreProcessor.Context ctx, GlslTree tree) {
		ResourceLocation id = ctx.name();
		if (!ctx.isVertex() || !ctx.isSourceFile() || id == null
			|| !"aeronautics".equals(id.getNamespace())
			|| !id.getPath().matches("(.*/)?hot_air_overlay(\\.vsh)?")) {
			return;
		}
		try {
			// Declared before main so the clip statement added to main can read it.
			tree.getBody().addAll(GlslInjectionPoint.BEFORE_MAIN,
				GlslParser.parse("uniform vec4 " + UNIFORM + ";").getBody());
			GlslFunctionNode clipFn = GlslParser.parse("""
				void ipa_clip() {
					gl_ClipDistance[1] = dot(%s, vec4(Position, 1.0));
				}
				""".formatted(UNIFORM)).functions().findFirst().orElseThrow();
			GlslFunctionNode main = (GlslFunctionNode) tree.mainFunction().orElseThrow();
			// Appended at the end of main, after the shader's own code.
			main.getBody().addAll(clipFn.getBody());
			LOGGER.info("[IPBalloonClip] patched {} with the straddle clip plane", ctx.name());
		} catch (Exception e) {
			LOGGER.error("[IPBalloonClip] could not patch {}; balloons of straddling ships are not cut", ctx.name(), e);
		}
	}

	/**
	 * Renders a balloon's overlay, clipping it at the seam when the owning
	 * ship straddles a portal and the clipping shader is in place.
	 */
	public static void render(HeatedCulledRenderRegion region, Matrix4f pose, Matrix4f projection) {
		Vec3 origin = region.getOrigin();
		ClientSubLevel sub = origin == null ? null : Sable.HELPER.getContainingClient(origin);
		IPStraddleRender.KeepPlane keep = sub == null ? null : IPStraddleRender.planeFor(sub);
		ShaderProgram shader = keep == null ? null : VeilRenderSystem.getShader();
		// The overlay draws uncut when there is no containing sub-level, no seam plane, no bound
		// shader, or the patch never ran and the uniform is missing.
		if (shader == null || !shader.hasUniform(UNIFORM)) {
			region.render(pose, projection);
			return;
		}
		Pose3dc render = sub.renderPose();
		// the plane is stated in world space; the shader sees model inputs
		Vector3d n = render.orientation().transformInverse(
			new Vector3d(keep.normal().x, keep.normal().y, keep.normal().z));
		// The seam reach is added to the plane's offset, so the cut sits that far past the seam
		// instead of exactly on it.
		double d = keep.distance(render.transformPosition(origin)) + IPStraddleRender.seamReach();
		shader.getUniformSafe(UNIFORM).setVector((float) n.x, (float) n.y, (float) n.z, (float) d);
		// Logs only on the first cut in the process, so per-frame rendering does not flood the
		// log.
		if (!logged) {
			logged = true;
			LOGGER.info("[IPBalloonClip] cutting the hot-air overlay of straddling ship {}", sub.getUniqueId());
		}
		GL11.glEnable(GL30.GL_CLIP_DISTANCE0 + 1);
		// The finally block keeps the clip distance from staying enabled for later draws if
		// rendering throws.
		try {
			region.render(pose, projection);
		} finally {
			GL11.glDisable(GL30.GL_CLIP_DISTANCE0 + 1);
		}
	}
}
