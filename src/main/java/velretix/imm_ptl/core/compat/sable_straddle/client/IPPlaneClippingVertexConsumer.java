/*
 * Clips quads or lines against one plane and passes only the kept side on to the delegate. Each
 * vertex and its attributes are stored until a full primitive has arrived. That primitive is
 * emitted when the next vertex starts or when flush is called: it is dropped if every vertex lies
 * behind the plane, passed through whole if every vertex lies in front, and cut otherwise. Callers
 * must call flush after their last vertex, or the final primitive is never sent.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3fc;

/**
 * Clips quads or lines against a plane and passes the kept side on to the
 * delegate. Vertices are buffered per primitive; attributes of new vertices
 * created on the plane are interpolated from the cut edge.
 */
public final class IPPlaneClippingVertexConsumer implements VertexConsumer {
	/**
	 * Each of a quad's four edges adds at most two entries, its kept start and a crossing, so
	 * eight bounds the clipped polygon.
	 */
	private static final int MAX = 8;

	private final VertexConsumer delegate;
	private final float normalX, normalY, normalZ;
	/**
	 * Precomputing n·anchor lets distance be n·p minus this value; a result of zero or more counts
	 * as kept.
	 */
	private final float anchorDot;
	/** Vertices per primitive: 4 for quads, 2 for lines */
	private final int vertices;

	private final float[][] pos = new float[4][3];
	private final int[][] col = new int[4][4];
	private final float[][] uv0 = new float[4][2];
	private final int[][] uv1 = new int[4][2];
	private final int[][] uv2 = new int[4][2];
	private final float[][] normal = new float[4][3];
	/**
	 * These flags are never reset, so once any vertex sets an attribute, every later emitted
	 * vertex forwards it.
	 */
	private boolean hasColor, hasUv0, hasUv1, hasUv2, hasNormal;
	private int count;

	// scratch
	private final float[] d = new float[4];
	private final int[] fromA = new int[MAX];
	private final int[] fromB = new int[MAX];
	private final float[] amount = new float[MAX];

	public IPPlaneClippingVertexConsumer(VertexConsumer delegate, Vector3fc normal, Vector3fc anchor) {
		this(delegate, normal, anchor, 4);
	}

	public IPPlaneClippingVertexConsumer(VertexConsumer delegate, Vector3fc normal, Vector3fc anchor, int vertices) {
		this.delegate = delegate;
		this.normalX = normal.x();
		this.normalY = normal.y();
		this.normalZ = normal.z();
		this.anchorDot = normal.dot(anchor);
		this.vertices = vertices;
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		// Emission waits for the next vertex so the setters, which write into slot count - 1, can
		// still reach the last vertex of the current primitive.
		if (count == vertices) {
			emitPrimitive();
		}
		float[] p = pos[count];
		p[0] = x;
		p[1] = y;
		p[2] = z;
		count++;
		return this;
	}

	@Override
	public VertexConsumer setColor(int r, int g, int b, int a) {
		int[] c = col[count - 1];
		c[0] = r;
		c[1] = g;
		c[2] = b;
		c[3] = a;
		hasColor = true;
		return this;
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		float[] t = uv0[count - 1];
		t[0] = u;
		t[1] = v;
		hasUv0 = true;
		return this;
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		int[] t = uv1[count - 1];
		t[0] = u;
		t[1] = v;
		hasUv1 = true;
		return this;
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		int[] t = uv2[count - 1];
		t[0] = u;
		t[1] = v;
		hasUv2 = true;
		return this;
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		float[] n = normal[count - 1];
		n[0] = x;
		n[1] = y;
		n[2] = z;
		hasNormal = true;
		return this;
	}

	/**
	 * Only a complete primitive is emitted; resetting count discards a partial one.
	 */
	public void flush() {
		if (count == vertices) {
			emitPrimitive();
		}
		count = 0;
	}

	private void emitPrimitive() {
		if (vertices == 2) {
			emitLine();
		} else {
			emitQuad();
		}
	}

	/** A cut line keeps its inside endpoint and ends at the plane. */
	private void emitLine() {
		count = 0;
		float d0 = distance(pos[0]);
		float d1 = distance(pos[1]);
		if (d0 < 0.0f && d1 < 0.0f) {
			return;
		}
		if (d0 >= 0.0f && d1 >= 0.0f) {
			emitVertex(0, 0, 0.0f);
			emitVertex(1, 1, 0.0f);
		} else {
			// The crossing sits where the interpolated distance is zero; for example, d0 = 1 and
			// d1 = -3 give t = 0.25, a quarter of the way from vertex 0.
			float t = d0 / (d0 - d1);
			if (d0 >= 0.0f) {
				emitVertex(0, 0, 0.0f);
				emitVertex(0, 1, t);
			} else {
				emitVertex(0, 1, t);
				emitVertex(1, 1, 0.0f);
			}
		}
	}

	private float distance(float[] p) {
		return normalX * p[0] + normalY * p[1] + normalZ * p[2] - anchorDot;
	}

	/**
	 * Sutherland–Hodgman against the keep side; the resulting polygon is
	 * emitted as quads that share its first vertex.
	 */
	private void emitQuad() {
		count = 0;
		int n = 0;
		float[] d = this.d;
		boolean allKept = true;
		boolean allRejected = true;
		for (int i = 0; i < 4; i++) {
			d[i] = distance(pos[i]);
			allKept &= d[i] >= 0.0f;
			allRejected &= d[i] < 0.0f;
		}
		if (allRejected) {
			return;
		}
		if (allKept) {
			for (int i = 0; i < 4; i++) {
				emitVertex(i, i, 0.0f);
			}
			return;
		}
		int[] fromA = this.fromA;
		int[] fromB = this.fromB;
		float[] amount = this.amount;
		for (int i = 0; i < 4; i++) {
			// The & 3 wraps the edge from vertex 3 back to vertex 0.
			int j = (i + 1) & 3;
			if (d[i] >= 0.0f) {
				fromA[n] = i;
				fromB[n] = i;
				amount[n++] = 0.0f;
			}
			// A sign change means the edge crosses the plane. For example, with d = {2, -2, -2, 2}
			// this adds 0→1 at t = 0.5 and 2→3 at t = 0.5; together with kept vertices 0 and 3,
			// that gives n = 4 and one quad.
			if (d[i] >= 0.0f != d[j] >= 0.0f) {
				fromA[n] = i;
				fromB[n] = j;
				amount[n++] = d[i] / (d[i] - d[j]);
			}
		}
		if (n < 3) {
			return;
		}
		// each quad covers two fan triangles; a leftover single triangle
		// repeats the polygon's last vertex as a degenerate fourth corner
		for (int v = 1; v + 1 < n; v += 2) {
			emitVertex(fromA[0], fromB[0], amount[0]);
			emitVertex(fromA[v], fromB[v], amount[v]);
			emitVertex(fromA[v + 1], fromB[v + 1], amount[v + 1]);
			int w = Math.min(v + 2, n - 1);
			emitVertex(fromA[w], fromB[w], amount[w]);
		}
	}

	private void emitVertex(int i, int j, float t) {
		float[] a = pos[i];
		float[] b = pos[j];
		VertexConsumer consumer = delegate.addVertex(
			lerp(a[0], b[0], t), lerp(a[1], b[1], t), lerp(a[2], b[2], t));
		if (hasColor) {
			int[] c = col[i];
			int[] e = col[j];
			consumer.setColor(
				Math.round(lerp(c[0], e[0], t)),
				Math.round(lerp(c[1], e[1], t)),
				Math.round(lerp(c[2], e[2], t)),
				Math.round(lerp(c[3], e[3], t)));
		}
		if (hasUv0) {
			consumer.setUv(lerp(uv0[i][0], uv0[j][0], t), lerp(uv0[i][1], uv0[j][1], t));
		}
		if (hasUv1) {
			consumer.setUv1(
				Math.round(lerp(uv1[i][0], uv1[j][0], t)),
				Math.round(lerp(uv1[i][1], uv1[j][1], t)));
		}
		if (hasUv2) {
			consumer.setUv2(
				Math.round(lerp(uv2[i][0], uv2[j][0], t)),
				Math.round(lerp(uv2[i][1], uv2[j][1], t)));
		}
		if (hasNormal) {
			float nx = lerp(normal[i][0], normal[j][0], t);
			float ny = lerp(normal[i][1], normal[j][1], t);
			float nz = lerp(normal[i][2], normal[j][2], t);
			// Interpolating between two unit normals shortens the result, so it is rescaled;
			// near-zero lengths are left as they are rather than divided.
			float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (len > 1.0e-6f) {
				nx /= len;
				ny /= len;
				nz /= len;
			}
			consumer.setNormal(nx, ny, nz);
		}
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}
}
