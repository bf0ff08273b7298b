// Stand-in for Minecraft's GameRenderer: the shaders the mod asks for; the stand-in renderer has none.
package net.minecraft.client.renderer;

public class GameRenderer {
    /**
     * Always null here, unlike the game's loaded shader.
     */
    public static Object m_172817_() {
        return null;
    }

    public static Object m_172811_() {
        return null;
    }
}
