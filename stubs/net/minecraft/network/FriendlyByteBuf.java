// Stand-in for Minecraft's FriendlyByteBuf: VarInts, bounded UTF-8 strings, ints and booleans over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt longer than 5 bytes");
    }

    /** Writes a string of at most maxLength characters, as its UTF-8 length and bytes. */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (text.length() > maxLength || bytes.length > maxLength * 3) {
            // Minecraft throws netty's EncoderException for either limit; this stub throws
            // IllegalArgumentException, so a catch for one misses the other.
            throw new IllegalArgumentException("String too long to write (" + text.length() + " characters, " + bytes.length + " bytes; at most " + maxLength + " characters)");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength * 3) {
            // Minecraft throws netty's DecoderException for this check and the character check
            // below; this stub throws IllegalStateException instead.
            throw new IllegalStateException("Received string of " + length + " bytes; at most " + maxLength * 3);
        }
        String text = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) {
            throw new IllegalStateException("Received string of " + text.length() + " characters; at most " + maxLength);
        }
        return text;
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }
}
