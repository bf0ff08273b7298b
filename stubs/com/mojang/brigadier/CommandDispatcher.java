// Stand-in for brigadier's CommandDispatcher: holds the registered command trees and runs typed commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(ArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Parses the command (without its leading slash) node by node, then runs the last node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S>> candidates = roots;
        ArgumentBuilder<S> node = null;
        while (true) {
            reader.skipWhitespace();
            if (!reader.canRead()) break;
            ArgumentBuilder<S> matched = null;
            // Takes the first child that parses and never tries the rest, whereas brigadier parses
            // every child and keeps the best result.
            for (ArgumentBuilder<S> candidate : candidates) {
                if (candidate.parse(reader, context)) {
                    matched = candidate;
                    break;
                }
            }
            if (matched == null || !reader.readUnquotedString().isEmpty()) {
                throw new CommandSyntaxException(node == null ? "Unknown command" : "Incorrect argument for command");
            }
            node = matched;
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(context);
    }
}
