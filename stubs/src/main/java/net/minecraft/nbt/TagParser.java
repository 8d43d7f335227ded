// Stand-in for Minecraft (TagParser): reads SNBT text (as CompoundTag.toString writes it) back into tags.
package net.minecraft.nbt;

public final class TagParser {
    private final String s;
    private int pos;

    private TagParser(String s) {
        this.s = s;
    }

    /** Parses one compound; throws IllegalArgumentException on malformed text. */
    public static CompoundTag parseTag(String text) {
        TagParser p = new TagParser(text);
        Object v = p.value();
        p.skipSpace();
        if (!(v instanceof CompoundTag c) || p.pos != text.length()) throw p.error("Expected one compound");
        return c;
    }

    static boolean isPlain(String k) {
        return !k.isEmpty() && k.chars().allMatch(TagParser::isPlainChar);
    }

    private static boolean isPlainChar(int c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException(msg + " at position " + pos + ": " + s);
    }

    private void skipSpace() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private char peek() {
        skipSpace();
        if (pos >= s.length()) throw error("Unexpected end");
        return s.charAt(pos);
    }

    private void expect(char c) {
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Object value() {
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return quoted();
        return typed(plain());
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        do {
            char c = peek();
            String key = c == '"' || c == '\'' ? quoted() : plain();
            expect(':');
            tag.putValue(key, value());
        } while (commaOr('}'));
        return tag;
    }

    private Object list() {
        expect('[');
        if (s.startsWith("I;", pos)) {
            pos += 2;
            java.util.List<Integer> ints = new java.util.ArrayList<>();
            if (peek() != ']') {
                do {
                    ints.add(Integer.parseInt(plain()));
                } while (commaOr(']'));
            } else {
                pos++;
            }
            return ints.stream().mapToInt(Integer::intValue).toArray();
        }
        ListTag list = new ListTag();
        if (peek() == ']') {
            pos++;
            return list;
        }
        do {
            list.addValue(value());
        } while (commaOr(']'));
        return list;
    }

    /** Consumes ',' (true: more follows) or the closing char (false). */
    private boolean commaOr(char close) {
        char c = peek();
        pos++;
        if (c == ',') return true;
        if (c == close) return false;
        pos--;
        throw error("Expected ',' or '" + close + "'");
    }

    private String quoted() {
        char q = peek();
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= s.length()) throw error("Unclosed string");
            char c = s.charAt(pos++);
            if (c == q) return sb.toString();
            if (c == '\\') {
                if (pos >= s.length()) throw error("Unclosed string");
                c = s.charAt(pos++);
            }
            sb.append(c);
        }
    }

    private String plain() {
        skipSpace();
        int start = pos;
        while (pos < s.length() && isPlainChar(s.charAt(pos))) pos++;
        if (pos == start) throw error("Expected a value");
        return s.substring(start, pos);
    }

    /** An unquoted token: number by suffix (b, L, f, d; none = int, or double with a point), boolean, else string. */
    private static Object typed(String t) {
        if (t.equals("true")) return (byte) 1;
        if (t.equals("false")) return (byte) 0;
        String body = t.substring(0, t.length() - 1);
        try {
            switch (Character.toLowerCase(t.charAt(t.length() - 1))) {
                case 'b':
                    return Byte.parseByte(body);
                case 'l':
                    return Long.parseLong(body);
                case 'f':
                    return Float.parseFloat(body);
                case 'd':
                    return Double.parseDouble(body);
                default:
                    break;
            }
        } catch (NumberFormatException ignored) {
            // not a number with that suffix: an unquoted string
        }
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException ignored) {
            // fall through
        }
        if (t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return Double.parseDouble(t);
        return t;
    }
}
