package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3fc;

/**
 * A {@link MultiBufferSource} wrapper that routes quad and line buffers
 * through a keep-side plane clipper; other primitive modes pass through
 * uncut.
 */
public final class IPPlaneClippingBufferSource implements MultiBufferSource {
	private final MultiBufferSource delegate;
	private final Vector3fc normal;
	private final Vector3fc anchor;
	private final List<IPPlaneClippingVertexConsumer> open = new ArrayList<>(2);

	public IPPlaneClippingBufferSource(MultiBufferSource delegate, Vector3fc normal, Vector3fc anchor) {
		this.delegate = delegate;
		this.normal = normal;
		this.anchor = anchor;
	}

	@Override
	public VertexConsumer getBuffer(RenderType type) {
		// finish any pending primitives before switching buffers
		for (IPPlaneClippingVertexConsumer pending : open) {
			pending.flush();
		}
		VertexConsumer out = delegate.getBuffer(type);
		VertexFormat.Mode mode = type.mode();
		int primitive;
		if (mode == VertexFormat.Mode.QUADS) {
			primitive = 4;
		} else if (mode == VertexFormat.Mode.LINES || mode == VertexFormat.Mode.DEBUG_LINES) {
			primitive = 2;
		} else {
			// Modes other than quads and lines are passed through unclipped, since the clipper
			// only handles primitives of 4 or 2 vertices.
			return out;
		}
		IPPlaneClippingVertexConsumer consumer =
			new IPPlaneClippingVertexConsumer(out, normal, anchor, primitive);
		open.add(consumer);
		return consumer;
	}

	/**
	 * Drains the open clippers into their delegate buffers, then flushes a
	 * nested clipping source as well.
	 */
	public void flush() {
		for (IPPlaneClippingVertexConsumer consumer : open) {
			consumer.flush();
		}
		open.clear();
		// A nested clipping source holds its own open clippers, which must also be drained.
		if (delegate instanceof IPPlaneClippingBufferSource nested) {
			nested.flush();
		}
	}
}
