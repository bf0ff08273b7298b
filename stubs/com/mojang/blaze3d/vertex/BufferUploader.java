// Stand-in for Mojang's BufferUploader: drawing a built buffer does nothing here.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231202_(BufferBuilder buffer) {}
}
