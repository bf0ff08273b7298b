// Stand-in for brigadier's StringReader: walks a typed command word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String input;
    private int cursor;

    public StringReader(String input) {
        this.input = input;
    }

    public boolean canRead() {
        return cursor < input.length();
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public void skipWhitespace() {
        while (canRead() && input.charAt(cursor) == ' ') cursor++;
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Reads up to a space, whereas brigadier stops at any character other than 0-9, A-Z, a-z,
        // _, -, . and +.
        int start = cursor;
        while (canRead() && input.charAt(cursor) != ' ') cursor++;
        return input.substring(start, cursor);
    }

    /** Reads one word, or a "quoted phrase" in which \" and \\ stand for " and \. */
    public String readString() throws CommandSyntaxException {
        // Brigadier also accepts a single quote as the start of a quoted string.
        if (!canRead() || input.charAt(cursor) != '"') return readUnquotedString();
        StringBuilder sb = new StringBuilder();
        for (cursor++; canRead(); cursor++) {
            char c = input.charAt(cursor);
            if (c == '"') {
                cursor++;
                return sb.toString();
            }
            if (c == '\\') {
                char next = ++cursor < input.length() ? input.charAt(cursor) : ' ';
                if (next != '"' && next != '\\') {
                    throw new CommandSyntaxException("Invalid escape sequence '\\" + next + "' in quoted string");
                }
                c = next;
            }
            sb.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
