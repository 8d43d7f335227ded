// Stand-in for Minecraft (MultiBufferSource): hands out vertex buffers; BufferSource records, per drawing class, what is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

        private final Map<String, Drawing> drawings = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Unlike Minecraft's per-render-type buffer, this returns a recorder, keyed by the
            // calling class, that only counts vertices.
            return new Recorder(drawing(WALKER.getCallerClass()), type.toString());
        }

        // Recorded vertices count as drawn at once, so flushing has nothing left to do.
        public void endBatch(RenderType type) {}

        /**
         * Empty, unlike Minecraft's endBatch(), which draws every pending batch.
         */
        public void endBatch() {}

        public void addLabel(Class<?> drawer, String text) {
            drawing(drawer).labels.add(text);
        }

        /** What was drawn since the last call, one entry per drawing class, in first-drawn order. */
        public List<Drawing> takeDrawings() {
            List<Drawing> out = new ArrayList<>(drawings.values());
            drawings.clear();
            return out;
        }

        private Drawing drawing(Class<?> drawer) {
            // "GlueOverlayRenderer" is shown as "glue overlay".
            String name = drawer.getSimpleName().replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase()
                    .replaceFirst(" renderer$", "");
            return drawings.computeIfAbsent(name, Drawing::new);
        }

        public static final class Drawing {
            public final String drawer;
            public final Map<String, Integer> vertices = new LinkedHashMap<>();
            public final List<String> labels = new ArrayList<>();

            Drawing(String drawer) {
                this.drawer = drawer;
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder(drawer).append(':');
                vertices.forEach((type, n) -> sb.append(' ').append(n).append(" vertices in ").append(type).append(','));
                if (!labels.isEmpty()) sb.append(' ').append(labels.size()).append(" labels ").append(labels);
                return sb.toString().replaceFirst(",$", "");
            }
        }

        private static final class Recorder implements VertexConsumer {
            private final Drawing drawing;
            private final String type;

            Recorder(Drawing drawing, String type) {
                this.drawing = drawing;
                this.type = type;
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                drawing.vertices.merge(type, 1, Integer::sum);
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                // The colour is dropped, as setNormal below drops the normal; Minecraft writes
                // both into the vertex.
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        }
    }
}
