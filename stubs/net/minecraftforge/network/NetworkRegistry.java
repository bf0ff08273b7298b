// Stand-in for Forge's NetworkRegistry: builds a channel whose protocol version both sides must accept.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Predicate<String> clientAccepted;
        private Predicate<String> serverAccepted;
        private Supplier<String> version;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            clientAccepted = accepted;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            serverAccepted = accepted;
            return this;
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        /** The stand-in game's client and server run the same channel, so each side must accept its version. */
        public SimpleChannel simpleChannel() {
            String v = version.get();
            // Forge checks versions only when a remote side connects, and refuses that connection;
            // this stub fails here instead, when the channel is built.
            if (!clientAccepted.test(v) || !serverAccepted.test(v)) {
                throw new IllegalStateException("Channel " + name + " refuses its own protocol version " + v);
            }
            return new SimpleChannel(name);
        }
    }
}
