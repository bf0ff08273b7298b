// Stand-in for Mojang's RenderSystem: the renderer's state calls, which do nothing here.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's RenderSystem, nothing here checks for the render thread.
 */
public class RenderSystem {
    public static void m_69478_() {}

    public static void m_69453_() {}

    public static void m_69461_() {}

    public static void m_157427_(Supplier<?> shader) {}

    public static void m_157456_(int unit, ResourceLocation texture) {}

    public static void m_157429_(float r, float g, float b, float a) {}

    public static void m_69488_(int x, int y, int width, int height) {}

    public static void m_69471_() {}
}
