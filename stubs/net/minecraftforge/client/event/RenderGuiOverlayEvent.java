// Stand-in for Forge's RenderGuiOverlayEvent: an overlay of the screen has been drawn.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RenderGuiOverlayEvent extends Event {
    private final VanillaGuiOverlay overlay;
    private final PoseStack poseStack;

    public RenderGuiOverlayEvent(VanillaGuiOverlay overlay, PoseStack poseStack) {
        this.overlay = overlay;
        this.poseStack = poseStack;
    }

    /**
     * Forge returns a NamedGuiOverlay here; this stub returns the VanillaGuiOverlay itself, which
     * is its own type().
     */
    public VanillaGuiOverlay getOverlay() {
        return overlay;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public static class Post extends RenderGuiOverlayEvent {
        public Post(VanillaGuiOverlay overlay, PoseStack poseStack) {
            super(overlay, poseStack);
        }
    }
}
