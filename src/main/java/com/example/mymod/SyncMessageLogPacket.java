package com.example.mymod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Пакет: полная синхронизация журнала сообщений мода от сервера к клиенту.
 *
 * Этот пакет содержит текущее состояние лог-листа
 * (List<String>) и список картинок к сообщениям.
 *
 * Дизайн:
 * - Передает полный снимок списка вместо инкрементальных обновлений.
 * - Длина каждой строки ограничена MAX символами.
 * - При кодировании каждое значение записывается как строка UTF-8
 *   с помощью FriendlyByteBuf.
 *
 * Потокобезопасность:
 * - Сторона сервера конструирует пакет и отправляет его через SimpleChannel.
 * - Клиентский обработчик вызывает MyMod.INSTANCE.updateClientMessageLog()
 *   в клиентском потоке, если мир и игрок уже загружены.
 * */
public class SyncMessageLogPacket {
    /**
     * Bounds each log line and each image string on both read and write.
     */
    private static final int MAX = 32767;

    private final List<String> messageLog;
    private final List<String> messageImages;   // Поддержка синхронизации картинок

    public SyncMessageLogPacket(List<String> messageLog, List<String> messageImages) {
        // Copies are taken so later changes to the caller's lists do not alter what gets sent.
        this.messageLog = new ArrayList<>(messageLog);
        this.messageImages = new ArrayList<>(messageImages);
    }

    public SyncMessageLogPacket(FriendlyByteBuf buf) {
        this.messageLog = new ArrayList<>();
        this.messageImages = new ArrayList<>();

        // Layout: a count, then that many strings; next a second count, then a boolean flag per
        // entry with a string only when the flag is true.
        int size = buf.m_130242_();
        for (int i = 0; i < size; i++) {
            messageLog.add(buf.m_130136_(MAX));
        }

        int imageSize = buf.m_130242_();
        // The two lists are counted separately, so their sizes can differ, e.g. 3 lines and 1
        // image.
        for (int i = 0; i < imageSize; i++) {
            boolean hasImage = buf.readBoolean();
            // A false flag restores a null entry, keeping positions aligned with the sender's
            // list.
            messageImages.add(hasImage ? buf.m_130136_(MAX) : null);
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(messageLog.size());
        for (String line : messageLog) {
            buf.m_130072_(line, MAX);
        }

        buf.m_130130_(messageImages.size());
        for (String image : messageImages) {
            // The flag is written before the string so null entries survive the round trip without
            // sending any text.
            buf.writeBoolean(image != null);
            if (image != null) {
                buf.m_130072_(image, MAX);
            }
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // The update is skipped when mc.f_91073_ or mc.f_91074_ is null, so a snapshot that
            // arrives then is dropped rather than queued.
            if (mc.f_91073_ != null && mc.f_91074_ != null) {
                if (MyMod.INSTANCE != null) {
                    MyMod.INSTANCE.updateClientMessageLog(messageLog, messageImages);
                }
            }
        });
        ctx.setPacketHandled(true);
    }
}
