// Stand-in for Forge's VanillaGuiOverlay: the game's overlays; each stands for its own type.
package net.minecraftforge.client.gui.overlay;

public enum VanillaGuiOverlay {
    DEBUG_TEXT, CHAT_PANEL;

    public VanillaGuiOverlay type() {
        return this;
    }
}
