// Stand-in for Forge's PacketDistributor: whom a packet goes to, one player or all online.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player.get()));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(none -> List.copyOf(Main.PLAYERS));

    private final Function<Supplier<T>, List<ServerPlayer>> players;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(Supplier<T> argument) {
        // This stub resolves the players at once, calling the supplier and copying the list; Forge
        // does both only when the packet is sent.
        return new PacketTarget(players.apply(argument));
    }

    public PacketTarget noArg() {
        return new PacketTarget(players.apply(null));
    }

    public record PacketTarget(List<ServerPlayer> players) {
    }
}
