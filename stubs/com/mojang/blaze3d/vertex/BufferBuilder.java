// Stand-in for Mojang's BufferBuilder: vertex calls that do nothing, as the stand-in renderer draws nothing.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Matrix4f;

public class BufferBuilder {
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {}

    public BufferBuilder m_85982_(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    public BufferBuilder m_7421_(float u, float v) {
        return this;
    }

    public BufferBuilder m_6122_(int r, int g, int b, int a) {
        return this;
    }

    public void m_5752_() {}

    public BufferBuilder m_231175_() {
        return this;
    }
}
