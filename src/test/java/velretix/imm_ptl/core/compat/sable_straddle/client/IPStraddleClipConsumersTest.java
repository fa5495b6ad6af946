package velretix.imm_ptl.core.compat.sable_straddle.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Cutting geometry at the straddle plane, vertex by vertex or by whole primitives. */
class IPStraddleClipConsumersTest {
    /** Draws the burner flame's 2x2 quad through one plane and returns what reached the buffer. */
    private static MeshData flameThrough(float anchorX) {
        // The pair is a plane normal and a point on the plane. The side the normal points to is
        // kept, here x >= anchorX.
        IPClippedFlame.draw(new PoseStack(), List.<Vector3f[]>of(
            new Vector3f[]{new Vector3f(1, 0, 0), new Vector3f(anchorX, 0, 0)}));
        return BufferUploader.lastDrawn();
    }

    private static void assertVertices(float[][] expected, List<float[]> actual) {
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], actual.get(i), 1e-6F);
        }
    }

    @Test
    void clippingConsumerKeepsDropsAndCutsQuads() {
        MeshData kept = flameThrough(-1);
        // Anchor -1 keeps the whole quad, which spans x 0 to 2.
        assertVertices(new float[][]{{0, 0, 0}, {2, 0, 0}, {2, 2, 0}, {0, 2, 0}}, kept.vertices());
        // wholly on the removed side: nothing is drawn
        flameThrough(3);
        // Nothing is uploaded, so the last drawn mesh is still the previous one.
        assertSame(kept, BufferUploader.lastDrawn());
        // across the plane x = 1: the kept half, with the new corners on the plane
        assertVertices(new float[][]{{1, 0, 0}, {2, 0, 0}, {2, 2, 0}, {1, 2, 0}}, flameThrough(1).vertices());
    }

    @Test
    void clampingConsumerSlidesRemovedSideVerticesOntoThePlane() {
        List<float[]> out = new ArrayList<>();
        VertexConsumer sink = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                out.add(new float[]{x, y, z});
                return this;
            }
        };
        // keeps y >= 1, sliding along the segment's slanted axis (1, 1, 0)
        VertexConsumer clamp = new IPPlaneClampingVertexConsumer(sink,
            new Vector3f(0, 1, 0), new Vector3f(0, 1, 0), new Vector3f(1, 1, 0));
        // Already on the kept side, so this vertex passes through unchanged.
        clamp.addVertex(0.5F, 3, 0);
        // This vertex is 2 below y = 1. Two steps along (1, 1, 0) carry it to (2.5, 1, 0).
        clamp.addVertex(0.5F, -1, 0);
        assertVertices(new float[][]{{0.5F, 3, 0}, {2.5F, 1, 0}}, out);
    }

    @Test
    void bufferSourceFlushesEveryClipperWrittenAfterTheNextBufferWasTaken() {
        Map<RenderType, List<float[]>> out = new HashMap<>();
        // The plane keeps x >= -1, so these unit quads lie wholly on the kept side.
        IPPlaneClippingBufferSource source = new IPPlaneClippingBufferSource(type -> new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                out.computeIfAbsent(type, t -> new ArrayList<>()).add(new float[]{x, y, z});
                return this;
            }
        }, new Vector3f(1, 0, 0), new Vector3f(-1, 0, 0));
        // as an item with glint: both buffers are taken, then each quad is written to both
        VertexConsumer glint = source.getBuffer(RenderType.translucent());
        VertexConsumer base = source.getBuffer(RenderType.solid());
        for (VertexConsumer consumer : List.of(glint, base)) {
            consumer.addVertex(0, 0, 0).addVertex(1, 0, 0).addVertex(1, 1, 0).addVertex(0, 1, 0);
        }
        // Both buffers must reach their consumers, even though the glint buffer was written after
        // the base buffer was taken.
        source.flush();
        // Four vertices each: a kept quad arrives whole in both buffers.
        assertEquals(4, out.get(RenderType.translucent()).size());
        assertEquals(4, out.get(RenderType.solid()).size());
    }
}
