// Stand-in for Minecraft's CommandSourceStack: the player who runs a command.
package net.minecraft.commands;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Feedback, shown in the chat of this game, whose player runs the commands. */
    public void m_81354_(Component message, boolean broadcastToAdmins) {
        Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(message);
    }
}
