// Stand-in for Minecraft's StringTag (host, not rebuilt): an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    public String getAsString() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag t && t.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return quoteAndEscape(data);
    }

    /** Double quotes, or single quotes when the text holds a double quote and no single one. */
    static String quoteAndEscape(String s) {
        // When the text holds both quote kinds this picks double quotes, while the game lets the
        // first quote character decide and picks single quotes when that character is a double
        // quote.
        char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder sb = new StringBuilder().append(q);
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == q) sb.append('\\');
            sb.append(c);
        }
        return sb.append(q).toString();
    }
}
