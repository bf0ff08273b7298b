// Stand-in for Minecraft's EntityArgument: a player name, @a, @s or @p, resolved against the online players.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument m_91470_() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) {
        // This stub keeps the raw word, where Minecraft parses a full entity selector.
        return reader.readUnquotedString();
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        List<ServerPlayer> players = switch (selector) {
            case "@a" -> List.copyOf(Main.PLAYERS);
            case "@s", "@p" -> List.of(context.getSource().getPlayer());
            // Here @r and @e fall to this name match and find no one; Minecraft resolves them.
            default -> Main.PLAYERS.stream().filter(p -> p.m_7755_().getString().equals(selector)).toList();
        };
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        return players;
    }
}
