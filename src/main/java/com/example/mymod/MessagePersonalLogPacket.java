/*
 * Carries one string to the client: toBytes writes it with the MAX limit, the buffer constructor
 * reads it back with the same limit, and handle queues work that stores it through
 * MyMod.addClientLog and then shows it, with a fixed prefix, through the Minecraft instance.
 */
package com.example.mymod;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public class MessagePersonalLogPacket {

    private static final int MAX = 32767;

    private final String message;

    public MessagePersonalLogPacket(String message) {
        this.message = message;
    }

    public MessagePersonalLogPacket(FriendlyByteBuf buf) {
        this.message = buf.m_130136_(MAX);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(message, MAX);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            MyMod.addClientLog(message);
            Minecraft.m_91087_().f_91065_.m_93076_()
                    .m_93785_(Component.m_237113_(
                            "Личное сообщение: " + message
                    ));
        });
        // Set outside the queued task, so it runs before that work does.
        ctx.setPacketHandled(true);
    }
}
