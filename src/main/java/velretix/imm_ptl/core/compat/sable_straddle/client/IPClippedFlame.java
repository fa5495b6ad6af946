package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A stand-in flame quad, cut against any number of keep-side planes before
 * it is drawn.
 */
public final class IPClippedFlame {
	private static final float SIZE = 2.0f;

	private IPClippedFlame() {
	}

	/**
	 * Draws a quad at the current transform's origin, cut to each kept-side plane
	 * in {@code planes} ({@code {normal, planeAnchor}} pairs).
	 */
	public static void draw(PoseStack poseStack, List<Vector3f[]> planes) {
		// Each plane's clipper feeds the one built before it, ending at the real builder, so
		// vertices pass through every plane in reverse list order.
		BufferBuilder builder = Tesselator.getInstance()
			.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);

		// chain one clipper per plane onto the real builder
		List<IPPlaneClippingVertexConsumer> chain = new ArrayList<>(planes.size());
		VertexConsumer next = builder;
		for (Vector3f[] p : planes) {
			IPPlaneClippingVertexConsumer c = new IPPlaneClippingVertexConsumer(next, p[0], p[1]);
			chain.add(c);
			next = c;
		}

		// a SIZE-by-SIZE quad in the XY plane
		Matrix4f m = poseStack.last().pose();
		next.addVertex(m, 0f, 0f, 0f).setUv(0f, 1f);
		next.addVertex(m, SIZE, 0f, 0f).setUv(1f, 1f);
		next.addVertex(m, SIZE, SIZE, 0f).setUv(1f, 0f);
		next.addVertex(m, 0f, SIZE, 0f).setUv(0f, 0f);

		// flush outermost first so each passes its output to the next inward
		for (int i = chain.size() - 1; i >= 0; i--) {
			chain.get(i).flush();
		}

		MeshData mesh = builder.build();
		// Null when every vertex was clipped away, and then nothing is drawn.
		if (mesh == null) {
			return;
		}
		// Culling is off so the flat quad shows from both sides. The depth test is turned back off
		// and culling back on afterwards.
		RenderSystem.enableDepthTest();
		RenderSystem.disableCull();
		BufferUploader.drawWithShader(mesh);
		RenderSystem.disableDepthTest();
		RenderSystem.enableCull();
	}
}
