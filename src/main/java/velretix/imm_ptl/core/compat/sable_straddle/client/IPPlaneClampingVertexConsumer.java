package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3fc;

/**
 * Clamps vertices onto a plane instead of cutting primitives: a vertex on the removed side
 * ({@code normal . (v - clampPoint) < 0}) is slid along {@code axis} until it lies on the plane;
 * vertices on the kept side and every other attribute pass through unchanged. Works vertex by
 * vertex, so nothing is buffered. The caller makes sure {@code axis} is not parallel to the plane.
 */
public final class IPPlaneClampingVertexConsumer implements VertexConsumer {
	private final VertexConsumer delegate;
	private final float nx, ny, nz;
	private final float planeDot;
	private final float ax, ay, az;
	/**
	 * If the axis lies in the plane this is zero, and the division in addVertex would give an
	 * infinite or NaN t.
	 */
	private final float axisDot;

	public IPPlaneClampingVertexConsumer(VertexConsumer delegate, Vector3fc normal, Vector3fc clampPoint, Vector3fc axis) {
		this.delegate = delegate;
		this.nx = normal.x();
		this.ny = normal.y();
		this.nz = normal.z();
		// With the plane kept as a constant, each vertex costs one dot product. A non-unit normal
		// scales distance and axisDot alike, so t is unchanged.
		this.planeDot = normal.dot(clampPoint);
		this.ax = axis.x();
		this.ay = axis.y();
		this.az = axis.z();
		this.axisDot = normal.dot(axis);
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		float distance = nx * x + ny * y + nz * z - planeDot;
		// A vertex exactly on the plane (distance 0) is kept as is. Example: normal (0,1,0),
		// clampPoint at y 0, axis (0,1,0), vertex y -2 gives t 2, so the vertex moves to y 0.
		if (distance < 0) {
			// v + axis * t lies on the plane for t = -distance / (normal . axis)
			float t = -distance / axisDot;
			x += ax * t;
			y += ay * t;
			z += az * t;
		}
		delegate.addVertex(x, y, z);
		return this;
	}

	/**
	 * Only the position is altered; a clamped vertex keeps its colour, UVs and normal.
	 */
	@Override
	public VertexConsumer setColor(int r, int g, int b, int a) {
		delegate.setColor(r, g, b, a);
		return this;
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		delegate.setUv(u, v);
		return this;
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		delegate.setUv1(u, v);
		return this;
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		delegate.setUv2(u, v);
		return this;
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		delegate.setNormal(x, y, z);
		return this;
	}
}
