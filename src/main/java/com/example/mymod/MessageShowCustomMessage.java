package com.example.mymod;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Сервер -> Клиент: показать кастомное сообщение.
 *
 * Клиент отобразит сообщение с заданной длительностью.
 *
 * Основные поля:
 * - message: текстовое содержимое (null -> пустая строка)
 * - duration: желаемая длительность отображения (отрицательная -> 0)
 *
 * Сериализация:
 * - message кодируется UTF, ограниченной MAX символами
 * - duration записывается как 4-байтовое целое
 * */
public class MessageShowCustomMessage {
    /**
     * Same string limit as the other packets; encoder and decoder must use the same value.
     */
    private static final int MAX = 32767;

    private final String message;
    private final int duration;

    public MessageShowCustomMessage(String message, int duration) {
        // Null message becomes an empty string, so toBytes never writes null.
        this.message = message == null ? "" : message;
        // Negative durations are clamped to zero, e.g. -5 becomes 0.
        this.duration = Math.max(0, duration);
    }

    public MessageShowCustomMessage(FriendlyByteBuf buf) {
        // Read order must mirror toBytes: the string first, then the 4-byte int.
        this.message = buf.m_130136_(MAX);
        // The decoding constructor does not clamp, so the received value is used exactly as it
        // arrives.
        this.duration = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(message, MAX);
        buf.writeInt(duration);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // Клиентская часть в MyMod: отображение сообщения
            MyMod.showCustomMessage(message, duration);
        });
        ctx.setPacketHandled(true);
    }
}
