// Stand-in for Minecraft's TagParser (host, not rebuilt): reads SNBT, the text that Tag.toString() writes.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /** Throws IllegalArgumentException on malformed text (the game throws a command syntax error). */
    public static CompoundTag parseTag(String text) {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound();
        parser.skipWhitespace();
        if (parser.pos < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + ": " + text);
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() {
        skipWhitespace();
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) {
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag readValue() {
        char c = peek();
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        String token = readUnquoted();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private CompoundTag readCompound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (peek() != '}') {
            char c = peek();
            String key = c == '"' || c == '\'' ? readQuoted() : readUnquoted();
            if (key.isEmpty() && c != '"' && c != '\'') throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
            if (peek() != ',') break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private Tag readListOrArray() {
        expect('[');
        // Any other letter before ';' is read as a list and fails at the ';'; the game reports an
        // invalid array type.
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) {
            char kind = text.charAt(pos);
            pos += 2;
            byte wanted = kind == 'B' ? Tag.TAG_BYTE : kind == 'I' ? Tag.TAG_INT : Tag.TAG_LONG;
            List<NumericTag> values = new ArrayList<>();
            for (Tag t : readElements()) {
                if (t.getId() != wanted) throw error("Can't insert " + t + " into " + kind + " array");
                values.add((NumericTag) t);
            }
            int n = values.size();
            if (kind == 'B') {
                byte[] a = new byte[n];
                for (int i = 0; i < n; i++) a[i] = values.get(i).getAsByte();
                return new ByteArrayTag(a);
            } else if (kind == 'I') {
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = values.get(i).getAsInt();
                return new IntArrayTag(a);
            }
            long[] a = new long[n];
            for (int i = 0; i < n; i++) a[i] = values.get(i).getAsLong();
            return new LongArrayTag(a);
        }
        ListTag list = new ListTag();
        for (Tag t : readElements()) {
            if (!list.isEmpty() && t.getId() != list.elementType()) throw error("Can't insert " + t + " into a list of type " + list.elementType());
            list.add(t);
        }
        return list;
    }

    /** Comma separated values up to and including the closing ']'. */
    private List<Tag> readElements() {
        List<Tag> values = new ArrayList<>();
        while (peek() != ']') {
            values.add(readValue());
            if (peek() != ',') break;
            pos++;
        }
        expect(']');
        return values;
    }

    private String readQuoted() {
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) return sb.toString();
            if (c == '\\') {
                if (pos >= text.length()) break;
                char escaped = text.charAt(pos++);
                if (escaped != '\\' && escaped != quote) throw error("Invalid escape sequence '\\" + escaped + "'");
                c = escaped;
            }
            sb.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+')) break;
            pos++;
        }
        return text.substring(start, pos);
    }

    /** An unquoted token: a number with its type suffix, true/false as bytes, otherwise a string. */
    private static Tag typed(String s) {
        String body = s.substring(0, s.length() - 1);
        try {
            if (FLOAT.matcher(s).matches()) return new FloatTag(Float.parseFloat(body));
            if (BYTE.matcher(s).matches()) return new ByteTag(Byte.parseByte(body));
            if (LONG.matcher(s).matches()) return new LongTag(Long.parseLong(body));
            if (SHORT.matcher(s).matches()) return new ShortTag(Short.parseShort(body));
            if (INT.matcher(s).matches()) return new IntTag(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return new DoubleTag(Double.parseDouble(body));
            if (DOUBLE_PLAIN.matcher(s).matches()) return new DoubleTag(Double.parseDouble(s));
        } catch (NumberFormatException ignored) {
            // out of range for its type: kept as text, as the game does
        }
        if (s.equalsIgnoreCase("true")) return ByteTag.valueOf(true);
        if (s.equalsIgnoreCase("false")) return ByteTag.valueOf(false);
        return StringTag.valueOf(s);
    }
}
