// Stand-in for Minecraft's client: the one game instance, with the parts of it that the mod reaches.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The local player; null until a world is joined. */
    public LocalPlayer f_91074_;
    /** The client level; null until a world is joined. */
    public Object f_91073_;
    /** The open screen; the stand-in game opens none. */
    public Object f_91080_;
    public final Font f_91062_ = new Font();
    public final Gui f_91065_ = new Gui();
    public final MouseHandler f_91067_ = new MouseHandler();
    private final Window window = new Window();
    private final LanguageManager languageManager = new LanguageManager();
    private final TextureManager textureManager = new TextureManager();

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** Runs a task on the client thread, which is the only thread here. */
    public void execute(Runnable task) {
        task.run();
    }

    public Window m_91268_() {
        return window;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public static class Gui {
        private final ChatComponent chat = new ChatComponent();

        public ChatComponent m_93076_() {
            return chat;
        }
    }

    public static class ChatComponent {
        public void m_93785_(Component message) {
            Main.show("[chat] " + message.getString());
        }
    }

    public static class MouseHandler {
        private boolean grabbed;

        public void m_91601_() {
            // Sets the flag only; Minecraft's also captures the cursor and skips unfocused
            // windows.
            grabbed = true;
        }

        public void m_91602_() {
            grabbed = false;
        }

        public boolean m_91600_() {
            return grabbed;
        }
    }

    /** A 854x480 window at GUI scale 2. */
    public static class Window {
        public int m_85445_() {
            return 427;
        }

        public int m_85446_() {
            return 240;
        }

        public double m_85449_() {
            return 2.0;
        }
    }

    public static class LanguageManager {
        /** The selected language's code. */
        public String code = "en_us";

        public LanguageInfo m_118983_() {
            return new LanguageInfo(code);
        }
    }

    public record LanguageInfo(String code) {
        public String getCode() {
            return code;
        }
    }

    public static class TextureManager {
        public final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

        public void m_118495_(ResourceLocation id, DynamicTexture texture) {
            // A replaced texture is not closed here; Minecraft's register closes the old one.
            textures.put(id, texture);
        }
    }
}
