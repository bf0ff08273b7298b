package com.example.mymod;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Настройка сетевого канала SimpleChannel для обмена пакетами между клиентом и сервером.
 *
 * Этот класс инкапсулирует регистрацию канала и всех типов сообщений, используемых модом:
 * - канал указан через ResourceLocation("pm", "main_channel");
 * - protocol version фиксирована строкой PROTOCOL_VERSION и использована в clientAccepted/server checks;
 * - регистрация сообщений происходит в методе register() и требует, чтобы методы toBytes/handle
 * и конструктор из FriendlyByteBuf существовали в каждом пакет-классе.
 *
 * Замечания по совместимости:
 * - Изменение порядка регистрации или переименование пакетов ломает протокол, если клиенты/серверы
 * имеют разные версии мода; изменяйте версию протокола при несоответствиях.
 * - При добавлении новых пакетов обновите PROTOCOL_VERSION.
 * */
public class MyModNetwork {
    /**
     * Both sides accept only an exact match with this string, so a peer on another value is
     * refused.
     */
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel CHANNEL =
            NetworkRegistry.ChannelBuilder.named(new ResourceLocation("pm", "main_channel"))
            .clientAcceptedVersions(version -> PROTOCOL_VERSION.equals(version))
            .serverAcceptedVersions(version -> PROTOCOL_VERSION.equals(version))
            .networkProtocolVersion(() -> PROTOCOL_VERSION)
            .simpleChannel();

    // Регистрация всех пакетов, отправляемых и получаемых модом через этот канал.
    public static void register() {
        // Ids come from registration order: SyncMessageLogPacket 0, MessageShowCustomMessage 1,
        // MessagePersonalLogPacket 2. Inserting or reordering entries shifts the ids of every
        // entry after it.
        int id = 0;
        // Добавляем тип сообщения. Порядок регистрации детерминирован и должен совпадать на клиенте и сервере.
        // Формат: builder(введенный тип пакета, номер добавленного пакета, направление(сервер->клиент))
        //         .encoder(сериализация -> бинарный вид) .decoder(из байтов в инстанс)
        //         .consumerMainThread(обработчик, вызываемый в главном потоке)
        //         .add(регистрирует описание)
        CHANNEL.messageBuilder(
                        SyncMessageLogPacket.class,
                        id++,
                        NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncMessageLogPacket::toBytes)
                .decoder(SyncMessageLogPacket::new)
                .consumerMainThread(SyncMessageLogPacket::handle)
                .add();


        // Gets id 1; its wire layout is a bounded string followed by an int.
        CHANNEL.messageBuilder(
                        MessageShowCustomMessage.class,
                        id++,
                        NetworkDirection.PLAY_TO_CLIENT
                )
                .encoder(MessageShowCustomMessage::toBytes)
                .decoder(MessageShowCustomMessage::new)
                .consumerMainThread(MessageShowCustomMessage::handle)
                .add();

        // Gets id 2; adding a new packet after this one keeps the existing ids unchanged.
        CHANNEL.messageBuilder(
                        MessagePersonalLogPacket.class,
                        id++,
                        NetworkDirection.PLAY_TO_CLIENT
                )
                .encoder(MessagePersonalLogPacket::toBytes)
                .decoder(MessagePersonalLogPacket::new)
                .consumerMainThread(MessagePersonalLogPacket::handle)
                .add();
    }

}
