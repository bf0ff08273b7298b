// Stand-in for brigadier's CommandSyntaxException: a command refused, with the message the game shows in chat.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
