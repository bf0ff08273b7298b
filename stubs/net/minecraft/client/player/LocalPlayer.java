// Stand-in for Minecraft's LocalPlayer: the player on this client; what it is shown and hears is printed.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(String name) {
        super(name);
    }

    /** Shows a message in the action bar, or in chat. */
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            Main.show("[action bar] " + message.getString());
        } else {
            Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(message);
        }
    }

    /**
     * Ignores volume and pitch, which the game applies.
     */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        Main.show("[sound] " + sound.name());
    }
}
