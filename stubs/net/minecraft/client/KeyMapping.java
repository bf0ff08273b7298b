// Stand-in for Minecraft's KeyMapping: a key that counts its clicks once registered.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    /** The mappings registered through RegisterKeyMappingsEvent; only these are clicked by their key. */
    public static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public final int key;
    private int clicks;

    /**
     * Name, type and category are dropped; Minecraft's KeyMapping keeps them.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.key = key;
    }

    public void click() {
        clicks++;
    }

    /** Consumes one click, if there is one. */
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** Forgets every registration and pending click, for a new game. */
    public static void reset() {
        REGISTERED.forEach(mapping -> mapping.clicks = 0);
        REGISTERED.clear();
    }
}
