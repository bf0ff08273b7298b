// Stand-in for Forge's SimpleChannel: packets encoded with their id into a FriendlyByteBuf; this game's client decodes and handles those sent to the local player.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.main.Main;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Integer> ids = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        // This stub ignores the direction; Forge checks it when a packet is received.
        return new MessageBuilder<>(type, id);
    }

    /** Encodes the packet once; the local player's client decodes it by id, another player's size is shown. */
    public void send(PacketDistributor.PacketTarget target, Object packet) {
        Integer id = ids.get(packet.getClass());
        if (id == null) throw new IllegalArgumentException("Packet " + packet.getClass().getName() + " is not registered on " + name);
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        // The id goes out as a VarInt here; Forge writes it as one unsigned byte, so the bytes
        // agree only for ids 0 to 127.
        buf.m_130130_(id);
        byId.get(id).encode(packet, buf);
        for (ServerPlayer player : target.players()) {
            Main.show("[net] " + name + " " + packet.getClass().getSimpleName() + " (id " + id + ", "
                    + bytes.readableBytes() + " bytes) to " + player.m_7755_().getString());
            if (player == Main.localPlayer) {
                FriendlyByteBuf received = new FriendlyByteBuf(bytes.copy());
                byId.get(received.m_130242_()).handle(received);
            }
        }
    }

    private record Message<M>(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
        void encode(Object packet, FriendlyByteBuf buf) {
            encoder.accept(type.cast(packet), buf);
        }

        void handle(FriendlyByteBuf buf) {
            NetworkEvent.Context context = new NetworkEvent.Context();
            consumer.accept(decoder.apply(buf), () -> context);
        }
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(Class<M> type, int id) {
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            byId.put(id, new Message<>(type, encoder, decoder, consumer));
            ids.put(type, id);
        }
    }
}
