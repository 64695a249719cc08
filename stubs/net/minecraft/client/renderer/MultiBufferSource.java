// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: hands out a vertex buffer per render type.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** A buffer source that counts the vertices each render type received and draws nothing. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, CountingConsumer> buffers = new HashMap<>();

        public BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return buffers.computeIfAbsent(renderType, type -> new CountingConsumer());
        }

        public void endBatch() {
            buffers.clear();
        }
    }

    /** A vertex consumer that only counts vertices. */
    final class CountingConsumer implements VertexConsumer {
        private int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
            return this;
        }
    }
}
