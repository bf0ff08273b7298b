// Stand-in for Minecraft's Font: 6 px a character, 9 px a line; records each string drawn.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;

public class Font {
    public final int f_92710_ = 9;
    /** Each string drawn, with its position and colour, since the game last cleared the list. */
    public final List<String> drawn = new ArrayList<>();

    public int m_92895_(String text) {
        return text.length() * 6;
    }

    /** A colour given without alpha is drawn opaque. */
    public int m_92883_(PoseStack poseStack, String text, float x, float y, int color) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        drawn.add(String.format("'%s' at %d,%d #%08X", text, (int) x, (int) y, color));
        return (int) x + m_92895_(text);
    }
}
