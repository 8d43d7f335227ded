// Stand-in for Minecraft (Font): measures text at a fixed glyph width and records drawn labels in the buffer source.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

public class Font {
    private static final int GLYPH_WIDTH = 6;
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    public enum DisplayMode { SEE_THROUGH }

    public int width(Component text) {
        return text.getString().length() * GLYPH_WIDTH;
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource source, DisplayMode mode, int backgroundColor, int packedLight) {
        if (source instanceof MultiBufferSource.BufferSource recorder) {
            recorder.addLabel(WALKER.getCallerClass(), text.getString());
        }
        return (int) x + width(text);
    }
}
